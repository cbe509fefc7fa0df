/*
 * Maps a grid index to the content type of the post at that index.
 */
package xyz.brinotro.ouimot.app.feed

import xyz.brinotro.ouimot.content.FeedPost

internal class ChannelGridItemsContentType(private val contentType: (FeedPost) -> Any?, private val items: List<FeedPost>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
