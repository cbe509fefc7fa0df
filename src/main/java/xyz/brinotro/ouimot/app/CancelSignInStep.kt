package xyz.brinotro.ouimot.app

/** Cancels the sign-in through the account service. */
internal class CancelSignInStep(private val services: AppModel.Services) : suspend () -> Unit {
    /**
     * Returns nothing, so a failed cancel surfaces only as an exception.
     */
    override suspend fun invoke() {
        services.account.cancelSignIn()
    }
}
