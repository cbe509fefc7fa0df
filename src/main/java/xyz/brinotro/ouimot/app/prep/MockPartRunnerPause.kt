/*
 * Suspending wrapper that forwards to the runner's pause.
 */
package xyz.brinotro.ouimot.app.prep

internal suspend fun MockPartRunnerState.runPause() {
    pause()
}
