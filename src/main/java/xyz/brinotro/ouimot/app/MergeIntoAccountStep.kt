package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.AccountService

/** Merges into the account through the account service. */
internal class MergeIntoAccountStep(private val services: AppModel.Services) : suspend () -> AccountService.SignInResult {
    /**
     * Returns the service's sign-in result unchanged; failures propagate to the caller.
     */
    override suspend fun invoke(): AccountService.SignInResult = services.account.mergeIntoAccount()
}
