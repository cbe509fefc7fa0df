/*
 * Runs an account sync as a suspending function; its report may be null.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.SyncReport

internal class AppModelSyncBeforeSuspensionSyncLambda (private val services: AppModel.Services) : suspend () -> SyncReport? {
    override suspend fun invoke() = services.account.sync()
}
