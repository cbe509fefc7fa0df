package xyz.brinotro.ouimot.app

/** Performs the network send for one feedback item. */
internal suspend fun sendFeedback(services: AppModel.Services, id: String, wordId: String, kind: String, message: String) {
    io {
        // contentVersion is read when the send runs, not when feedback was created.
        services.server.sendFeedback(id, wordId, services.content.contentVersion, kind, message)
    }
}
