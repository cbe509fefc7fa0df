package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.AccountService

/** Replaces with the account through the account service. */
internal class ReplaceWithAccountStep(private val services: AppModel.Services) : suspend () -> AccountService.SignInResult {
    /**
     * Passes the replace result straight through; nothing is caught here.
     */
    override suspend fun invoke(): AccountService.SignInResult = services.account.replaceWithAccount()
}
