package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.app.AppModel

/** Bytes the media cache holds on disk, or 0 if it can't be measured. Callers run it off-main. */
internal fun cacheSizeOnDisk(services: AppModel.Services): Long =
    runCatching { services.media.sizeOnDisk() }.getOrDefault(0L)
