package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsChrome {
    /**
     * Draws nothing, for places that need box content but want none.
     */
    internal val lambda1858661775: @Composable BoxScope.() -> Unit = {
    }
}
