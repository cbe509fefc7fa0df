/*
 * Suspending wrapper that asks the app model to delete the account.
 */
package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.app.AppModel

internal suspend fun deleteAccount(app: AppModel) {
    app.deleteAccount()
}
