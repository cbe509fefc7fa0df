/*
 * Collects post indexes and autoplays the post at each index.
 */
package xyz.brinotro.ouimot.app.feed

import kotlinx.coroutines.flow.FlowCollector
import xyz.brinotro.ouimot.content.FeedPost

internal class ChannelFeedCollector(private val model: FeedModel, private val posts: List<FeedPost>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.speech.stop()
        // Speech always stops first. An index outside the list stops speech without autoplay,
        // because getOrNull returns null.
        posts.getOrNull(value)?.let { model.autoplay(it) }
    }
}
