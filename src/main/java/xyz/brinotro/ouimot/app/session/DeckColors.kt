package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

import xyz.brinotro.ouimot.app.ui.localPalette

// Deck colours: fixed greys in dark theme, otherwise the palette's well and surface.
internal object DeckColors {
    /**
     * Getters read the current palette on every access, so a theme change updates both colours.
     */
    val well: Color
        @Composable @ReadOnlyComposable get() =
            localPalette.current.run { if (isDark) Color(0xFF2C2C2E) else well }
    val piece: Color
        @Composable @ReadOnlyComposable get() =
            localPalette.current.run { if (isDark) Color(0xFF3A3A3C) else surface }
}
