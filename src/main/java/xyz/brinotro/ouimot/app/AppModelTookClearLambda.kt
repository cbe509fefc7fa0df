/*
 * Wraps clearing the store's exam records as a suspending function returning nothing.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.store.clearExamRecords

private class AppModelTookClearLambda (private val services: AppModel.Services) : suspend () -> Unit {
    override suspend fun invoke() = services.store.clearExamRecords()
}
