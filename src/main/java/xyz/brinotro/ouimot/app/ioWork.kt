/*
 * Runs a suspending block on the IO dispatcher and returns its result.
 */
package xyz.brinotro.ouimot.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> io(work: suspend () -> T): T = withContext(Dispatchers.IO) { work() }
