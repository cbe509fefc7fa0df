/*
 * Wraps account sign-out as a suspending function, passing on whether unsynced changes get
 * discarded.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.AccountService

private class AppModelSignOutLambda (private val services: AppModel.Services, private val discardingUnsynced: Boolean) : suspend () -> AccountService.SignOutResult {
    override suspend fun invoke() = services.account.signOut(discardingUnsynced)
}
