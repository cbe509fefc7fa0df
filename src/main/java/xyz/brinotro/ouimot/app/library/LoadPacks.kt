package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.Pack

suspend fun loadPacks(services: AppModel.Services): List<Pack> {
    // Any failure, cancellation included, becomes an empty list instead of throwing.
    return runCatching { services.content.packs() }.getOrElse { emptyList() }
}
