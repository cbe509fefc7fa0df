package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.store.clearExamRecords

/** Clears the exam records from the store. */
internal class ClearExamRecordsStep(private val services: AppModel.Services) : suspend () -> Unit {
    override suspend fun invoke() {
        // services.store is read when the step runs, not at construction.
        services.store.clearExamRecords()
    }
}
