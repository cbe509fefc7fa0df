/*
 * Wraps the Settings screen as a navigation route that renders SettingsView.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

data object SettingsRoute : Route {
    @Composable
    override fun Content() {
        SettingsView()
    }
}
