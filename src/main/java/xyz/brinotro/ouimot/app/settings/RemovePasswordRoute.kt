/*
 * Route object whose content is RemovePasswordView; as a data object it is one shared instance.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route

// ── Remove password ────────────────────────────────────

/** Opens the remove-password screen. */
public data object RemovePasswordRoute : Route {
    @Composable
    override fun Content() = RemovePasswordView()
}
