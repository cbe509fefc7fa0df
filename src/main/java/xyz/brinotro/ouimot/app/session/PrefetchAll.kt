package xyz.brinotro.ouimot.app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import xyz.brinotro.ouimot.content.ContentStore
import xyz.brinotro.ouimot.media.MediaCache

/**
 * Warms the media cache with the given words' media, one word at a time on
 * [SessionModel.io], after a first yield and stopping once the scope is cancelled.
 */
internal class PrefetchAll(
    private val wordIds: ArrayList<String>,
    private val model: SessionModel,
    private val content: ContentStore,
    private val media: MediaCache,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends once first, letting other coroutines run before any lookup starts.
        yield()
        for (id in wordIds) {
            // Cancellation stops before the next word, not partway through one.
            if (!scope.isActive) return
            // Each word's lookups run on io, and their failures are absorbed inside PrefetchWord.
            withContext(model.io) { PrefetchWord(content, id, media).invoke() }
        }
    }
}
