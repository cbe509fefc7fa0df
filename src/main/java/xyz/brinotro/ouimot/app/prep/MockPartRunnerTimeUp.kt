/*
 * Suspending wrapper that forwards to the runner's timeUp.
 */
package xyz.brinotro.ouimot.app.prep

internal suspend fun MockPartRunnerState.runTimeUp() {
    timeUp()
}
