/*
 * Draws a route's page as a full-size box holding a message under the route's title, with a back
 * button laid over its top-start corner.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Stand-in page for screens not yet ported: a message and a back button. */
data class Placeholder(val title: String) : Route {
    @Composable
    override fun Content() {
        // Read here during composition, since the click lambda below runs outside composable scope
        // and cannot read the local.
        val navigator = localNavigator.current
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            Message(title, "这一页正在移植。")
            // Drawn after the message so it sits on top, and padded past the status bar.
            RoundButton("arrow_back_ios_new", Modifier.statusBarsPadding().padding(Space.page, Space.xs)) { navigator.pop() }
        }
    }
}
