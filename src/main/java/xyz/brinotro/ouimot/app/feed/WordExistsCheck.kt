package xyz.brinotro.ouimot.app.feed

import xyz.brinotro.ouimot.app.AppModel

/** Whether the word with this id exists; false if the lookup fails. */
private class WordExistsCheck(val services: AppModel.Services, val id: String) {
    /**
     * Any thrown failure, not only a missing word, counts as absent.
     */
    suspend fun exists(): Boolean =
        runCatching { services.content.word(id) != null }.getOrDefault(false)

}

internal suspend fun AppModel.Services.wordExists(id: String) = WordExistsCheck(this, id).exists()
