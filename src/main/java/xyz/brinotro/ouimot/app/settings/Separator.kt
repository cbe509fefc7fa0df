package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.library.listMargin

/** Divider geometry for the Settings panel: where a separator starts depends
 * only on what sits above it (text above → indented under the text; a tile above → indented
 * past the tile and its gap). */
object Separator {
    val text: Dp @Composable get() = listMargin()
    /**
     * Clears a 30 dp tile and its TileGap, so the line starts under the row's text.
     */
    val tile: Dp @Composable get() = listMargin() + 30.dp + TileGap
}
