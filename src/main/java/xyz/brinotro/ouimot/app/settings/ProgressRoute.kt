/*
 * Route object that shows the learning-progress breakdown by rendering ProgressDetailView as its
 * content.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route

// ── Learning progress ──────────────────────────────────

/** Opens the progress breakdown. */
public data object ProgressRoute : Route {
    @Composable
    override fun Content() = ProgressDetailView()
}
