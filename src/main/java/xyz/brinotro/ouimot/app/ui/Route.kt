package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.Composable

/** A presented sheet destination. */
interface Route {
    /**
     * Composable, so each destination can read state and emit its own UI.
     */
    @Composable
    fun Content()
}
