/*
 * Fetches the account service's current state on the IO dispatcher through io.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.AccountService

internal suspend fun refreshAccountState(services: AppModel.Services): AccountService.State = io { services.account.state() }
