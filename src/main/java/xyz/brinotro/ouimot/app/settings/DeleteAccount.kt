package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.app.AppModel

/**
 * This must run inside a coroutine because it is declared suspend.
 */
private suspend fun deleteAccount(app: AppModel) {
    app.deleteAccount()
}
