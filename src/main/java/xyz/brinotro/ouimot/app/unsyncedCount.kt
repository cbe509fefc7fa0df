/*
 * Reads the account service's unsynced count on the IO dispatcher through io.
 */
package xyz.brinotro.ouimot.app

internal suspend fun unsyncedCount(services: AppModel.Services): Int = io { services.account.unsyncedCount() }
