package xyz.brinotro.ouimot.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits the given number of seconds, then refreshes the account. */
internal class WaitThenRefreshStep(private val wait: Double, private val model: AppModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Seconds to milliseconds, truncated: 1.5 waits 1500 ms; zero or negative waits none.
        delay((wait * 1000).toLong())
        // Not reached if cancelled during the delay.
        model.refreshAccount()
    }
}
