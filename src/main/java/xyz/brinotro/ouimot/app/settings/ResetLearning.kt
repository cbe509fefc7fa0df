package xyz.brinotro.ouimot.app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xyz.brinotro.ouimot.app.AppModel

/**
 * Records the reset off the main thread, then invalidates the data version. A failed write
 * still triggers the refresh.
 */
internal suspend fun resetLearning(app: AppModel, services: AppModel.Services) {
    // The Result is dropped, so a failed write still reaches dataChanged below.
    withContext(Dispatchers.IO) { recordReset(services) }
    app.dataChanged()
}
