/*
 * A fixed icon-column width, used to indent row dividers past icons.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.unit.dp

object Glyph {
    val width = 28.dp
}
