package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.Word
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadWords(services: AppModel.Services, text: String): List<Word> {
    // Search failures show up as no results rather than an error; cancellation is passed on.
    return runCatching { services.content.search(text) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
}
