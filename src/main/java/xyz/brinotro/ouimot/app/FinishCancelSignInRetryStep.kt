package xyz.brinotro.ouimot.app

/** Cancels the sign-in while finishing it; a separate block from [FinishCancelSignInStep]. */
internal class FinishCancelSignInRetryStep(private val services: AppModel.Services) : suspend () -> Unit {
    override suspend fun invoke() {
        // Same behaviour as FinishCancelSignInStep; only the type differs.
        services.account.cancelSignIn()
    }
}
