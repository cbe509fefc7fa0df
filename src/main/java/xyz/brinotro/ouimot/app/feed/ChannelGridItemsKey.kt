/*
 * Maps a grid index to the key of the post at that index.
 */
package xyz.brinotro.ouimot.app.feed

import xyz.brinotro.ouimot.content.FeedPost

internal class ChannelGridItemsKey(private val key: (FeedPost) -> Any, private val items: List<FeedPost>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
