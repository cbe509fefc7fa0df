/*
 * Forwards each call to the given sync function and returns its report unchanged.
 */
package xyz.brinotro.ouimot.app

import xyz.brinotro.ouimot.sync.SyncReport

private class AppModelTookReportLambda (private val sync: suspend () -> SyncReport) : suspend () -> SyncReport {
    override suspend fun invoke() = sync()
}
