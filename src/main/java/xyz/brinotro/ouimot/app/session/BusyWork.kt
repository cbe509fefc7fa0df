package xyz.brinotro.ouimot.app.session

/** Runs [work], clearing the model's busy flag however it ends. */
internal class BusyWork(
    private val work: suspend () -> Unit,
    private val model: SessionModel,
) {
    suspend operator fun invoke() {
        try {
            work()
        } finally {
            // In finally, so busy clears even when the work throws or is cancelled.
            model.busy = false
        }
    }
}
