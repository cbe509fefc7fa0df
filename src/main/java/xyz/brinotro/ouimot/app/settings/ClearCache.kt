package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xyz.brinotro.ouimot.app.AppModel

/**
 * Clears the media cache, then re-measures it on the IO dispatcher so the caller's row
 * updates in place. A failed clear is ignored.
 */
internal suspend fun clearCache(services: AppModel.Services, cacheBytes: MutableLongState) {
    // The re-measure below runs even when clearing fails, so the row shows whatever remains.
    runCatching { services.media.clear() }
    cacheBytes.longValue = withContext(Dispatchers.IO) { cacheSizeOnDisk(services) }
}
