package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.AccountService

/** Completes the sign-in through the account service. */
internal class FinishSignInStep(private val services: AppModel.Services) : suspend () -> AccountService.SignInResult {
    /**
     * Passes the finish result straight through; failures propagate to the caller.
     */
    override suspend fun invoke(): AccountService.SignInResult = services.account.finishSignIn()
}
