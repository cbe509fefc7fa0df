/*
 * Moves the runner forward by passing go the current index plus one.
 */
package xyz.brinotro.ouimot.app.prep

internal suspend fun MockPartRunnerState.goNext() { go(index + 1) }
