package xyz.brinotro.ouimot.app.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.media.MediaCache

/**
 * Decoded pictures, shared across the app and keyed by the file's hash.
 */
object Pictures {
    /** At most 140 MiB or a quarter of the heap, counted in bitmap bytes. */
    private val memory = object : LruCache<String, ImageBitmap>(minOf(140L shl 20, Runtime.getRuntime().maxMemory() / 4).toInt()) {
        // Sizes are counted in bytes, so the cap is in bytes too: a 512 MiB heap gives 128 MiB,
        // under the 140 MiB ceiling.
        override fun sizeOf(key: String, value: ImageBitmap) = value.asAndroidBitmap().allocationByteCount
    }

    /** Loads in flight, so concurrent requests for one picture share a single decode. */
    private val loading = HashMap<String, Deferred<ImageBitmap?>>()

    /** Main-thread scope; a failed load does not cancel the others. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** What's already in memory and can be drawn with no delay at all. */
    fun ready(file: MediaFile): ImageBitmap? = memory[file.sha256]

    /**
     * The picture from memory, or fetched through [media] and decoded once; null on failure.
     */
    suspend fun load(file: MediaFile, media: MediaCache): ImageBitmap? {
        ready(file)?.let { return it }
        loading[file.sha256]?.let { return it.await() }
        // Runs in the shared scope, so cancelling one waiter doesn't cancel a decode others are
        // awaiting.
        val job = scope.async {
            val path = try {
                media.url(file)
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than turned into a null picture.
                throw e
            } catch (e: Exception) {
                return@async null
            }
            val bitmap = withContext(Dispatchers.IO) { decode(path) } ?: return@async null
            memory.put(file.sha256, bitmap)
            bitmap
        }
        loading[file.sha256] = job
        // Only this job's own entry is removed. A failed or cancelled load leaves nothing behind,
        // so the next call tries again.
        job.invokeOnCompletion { if (loading[file.sha256] === job) loading.remove(file.sha256) }
        return job.await()
    }

    internal fun decode(path: File): ImageBitmap? {
        val bitmap = BitmapFactory.decodeFile(path.path) ?: return null
        // Prepare the bitmap for drawing ahead of its first frame.
        bitmap.prepareToDraw()
        return bitmap.asImageBitmap()
    }

    /**
     * Loads still in flight store their result after this.
     */
    fun clear() = memory.evictAll()
}
