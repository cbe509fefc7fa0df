package xyz.brinotro.ouimot.app

/** Deletes the account through the account service. */
internal class DeleteAccountStep(private val services: AppModel.Services) : suspend () -> Unit {
    /**
     * Returns nothing, so a failed delete surfaces only as an exception.
     */
    override suspend fun invoke() {
        services.account.deleteAccount()
    }
}
