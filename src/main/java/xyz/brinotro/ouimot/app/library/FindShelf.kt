/*
 * Builds shelves from all loaded packs and returns the one whose key equals category.
 */
package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.AppModel

suspend fun findShelf(services: AppModel.Services, category: String): PackShelf? {
    // A thrown exception or no matching shelf both make the result null.
    return runCatching {
        val packs = services.content.packs()
        PackShelf.of(packs).firstOrNull { it.key == category }
    }.getOrNull()
}
