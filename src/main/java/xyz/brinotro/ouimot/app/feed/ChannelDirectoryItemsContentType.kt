/*
 * Maps a lazy list index to the content type of the entry at that index in the same list.
 */
package xyz.brinotro.ouimot.app.feed

import xyz.brinotro.ouimot.content.FeedChannel

internal class ChannelDirectoryItemsContentType(private val contentType: (Pair<String, List<FeedChannel>>) -> Any?, private val items: List<Pair<String, List<FeedChannel>>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
