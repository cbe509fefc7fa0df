/*
 * Renders one channel's feed, looked up by id in the feed models, and renders nothing while the
 * services are missing.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.Route

/** The feed of one channel, by its id. */
data class ChannelRoute(val id: Int) : Route {
    @Composable
    override fun Content() {
        val app = LocalApp.current
        val all = app.services?.let { FeedModels.current(it, app.feedEpoch) } ?: return
        // An id absent from the channels shows an empty screen rather than failing.
        ChannelView(all, all.channels[id] ?: return)
    }
}
