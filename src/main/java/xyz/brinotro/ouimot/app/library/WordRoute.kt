/*
 * Shows the detail view for one word id, giving it a speaker through a composition local.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import xyz.brinotro.ouimot.app.ui.LocalSpeaker
import xyz.brinotro.ouimot.app.ui.Route
import xyz.brinotro.ouimot.app.ui.rememberSpeaker

/** Route to the detail page of one word. */
data class WordRoute(val id: String) : Route {
    @Composable
    override fun Content() {
        // Anything inside WordDetailView that reads LocalSpeaker gets this speaker.
        CompositionLocalProvider(LocalSpeaker provides rememberSpeaker()) {
            WordDetailView(id)
        }
    }
}
