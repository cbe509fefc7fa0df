package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.Pack
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadPacks(services: AppModel.Services): List<Pack> {
    // Any failure other than cancellation becomes an empty list instead of throwing.
    return runCatching { services.content.packs() }.getOrElse { if (it is CancellationException) throw it; emptyList() }
}
