/*
 * Runs an account sync as a suspending function yielding a nullable report.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.SyncReport

private class AppModelSyncRetryLambda (private val services: AppModel.Services) : suspend () -> SyncReport? {
    override suspend fun invoke() = services.account.sync()
}
