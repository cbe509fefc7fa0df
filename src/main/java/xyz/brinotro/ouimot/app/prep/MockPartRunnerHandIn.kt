/*
 * Suspending wrapper that forwards to the runner's handIn.
 */
package xyz.brinotro.ouimot.app.prep

internal suspend fun MockPartRunnerState.runHandIn() {
    handIn()
}
