/*
 * Wraps the account's unsynced count as a suspending function returning an Int.
 */
package xyz.brinotro.ouimot.app

internal class AppModelSyncBeforeSuspensionCountLambda (private val services: AppModel.Services) : suspend () -> Int {
    override suspend fun invoke() = services.account.unsyncedCount()
}
