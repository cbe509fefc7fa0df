package xyz.brinotro.ouimot.app.settings

import java.time.Instant

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.Pace

/**
 * Loads every settings fact in one pass. Each read falls back to ``null`` or a default on
 * failure. The exam and finish days are read from the store's settings by key.
 */
internal fun loadSettings(services: AppModel.Services): Loaded {
    // A missing key, a null string or a failed read leaves the day null; only a non-null string
    // reaches SettingsView.day.
    val exam = runCatching { services.store.setting("exam_date")?.stringValue }
        .getOrNull()?.let(SettingsView::day)
    val finish = runCatching { services.store.setting("finish_date")?.stringValue }
        .getOrNull()?.let(SettingsView::day)
    val pace = runCatching { services.study.pace() }.getOrDefault(Pace.standard)
    val outlook = runCatching { services.study.cramOutlook(Instant.now()) }.getOrNull()
    // A failed measurement shows as 0 bytes, the same fallback cacheSizeOnDisk uses.
    val cacheBytes = runCatching { services.media.sizeOnDisk() }.getOrDefault(0L)
    return Loaded(pace, exam, finish, outlook, cacheBytes)
}
