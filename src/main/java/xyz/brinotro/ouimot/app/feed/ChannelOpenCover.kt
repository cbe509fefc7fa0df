/*
 * Click action that stores this post as both the opened post and the cover post.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.MutableState
import xyz.brinotro.ouimot.content.FeedPost

internal class ChannelOpenCover(private val post: FeedPost, private val opened: MutableState<FeedPost?>, private val cover: MutableState<FeedPost?>) : () -> Unit {
    override fun invoke() {
        opened.value = post
        cover.value = post
    }
}
