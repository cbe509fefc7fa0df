/*
 * Loads a channel's posts from the content service and turns any failure into an empty list.
 * Callers cannot tell a failed load from a channel with no posts.
 */
package xyz.brinotro.ouimot.app.feed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.FeedChannel
import xyz.brinotro.ouimot.content.FeedPost
import xyz.brinotro.ouimot.content.feedPosts

internal class ChannelPostsLoader(private val services: AppModel.Services, private val channel: FeedChannel) : suspend (CoroutineScope) -> List<FeedPost> {
    override suspend fun invoke(scope: CoroutineScope): List<FeedPost> {
        return try {
            services.content.feedPosts(channel.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
