package xyz.brinotro.ouimot.app.settings

import java.time.Instant

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.store.StoredEvent

/**
 * Records a `reset` learning event in the store. Blocking; callers run it off-main and then
 * invalidate the data version.
 */
internal fun recordReset(services: AppModel.Services): Result<StoredEvent> =
    runCatching { services.store.record(LearningEvent.Reset, Instant.now()) }
