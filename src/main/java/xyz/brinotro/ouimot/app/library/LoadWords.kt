package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.Word

suspend fun loadWords(services: AppModel.Services, text: String): List<Word> {
    // Search failures, cancellation included, show up as no results rather than an error.
    return runCatching { services.content.search(text) }.getOrElse { emptyList() }
}
