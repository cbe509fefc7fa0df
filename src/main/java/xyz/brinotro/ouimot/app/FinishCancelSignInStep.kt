package xyz.brinotro.ouimot.app

/** Cancels the sign-in while finishing it. */
internal class FinishCancelSignInStep(private val services: AppModel.Services) : suspend () -> Unit {
    override suspend fun invoke() {
        // Makes the same cancelSignIn call as CancelSignInStep.
        services.account.cancelSignIn()
    }
}
