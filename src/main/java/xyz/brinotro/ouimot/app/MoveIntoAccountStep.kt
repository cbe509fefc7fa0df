package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.AccountService

/** Moves into the account through the account service. */
internal class MoveIntoAccountStep(private val services: AppModel.Services) : suspend () -> AccountService.SignInResult {
    /**
     * Passes the move result straight through; exceptions reach the caller.
     */
    override suspend fun invoke(): AccountService.SignInResult = services.account.moveIntoAccount()
}
