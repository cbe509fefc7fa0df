/*
 * Moves the runner back by passing go the current index minus one.
 */
package xyz.brinotro.ouimot.app.prep

internal suspend fun MockPartRunnerState.goPrevious() { go(index - 1) }
