/*
 * Suspending wrapper that starts a sync on the app model.
 */
package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.app.AppModel

internal suspend fun syncAccount(app: AppModel) {
    app.sync()
}
