/*
 * Coroutine body that waits a given number of seconds, clears the model's pending sync, then calls
 * the model's sync.
 */
package xyz.brinotro.ouimot.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class AppModelSyncSoonLambda (private val afterSeconds: Double, private val model: AppModel) : suspend kotlinx.coroutines.CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Seconds become truncated milliseconds: 1.5 gives 1500 ms, 0.0004 gives 0.
        delay((afterSeconds * 1000).toLong())
        model.pendingSync = null
        model.sync()
    }
}
