package xyz.brinotro.ouimot.app

/** Runs the given work against the services. */
internal class AttemptBlock(
    private val work: suspend (AppModel.Services) -> Unit,
    private val services: AppModel.Services
) : suspend () -> Unit {
    /**
     * Binds work to services so it can run as a no-argument block.
     */
    override suspend fun invoke() {
        work(services)
    }
}
