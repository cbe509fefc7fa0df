/*
 * Wraps opening the app model as a scope-taking suspending function yielding its services.
 */
package xyz.brinotro.ouimot.app

import kotlinx.coroutines.CoroutineScope

internal class AppModelStartLambda (private val model: AppModel) : suspend (kotlinx.coroutines.CoroutineScope) -> AppModel.Services {
    /**
     * The scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) = model.open()
}
