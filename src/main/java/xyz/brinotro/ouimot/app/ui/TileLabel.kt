package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.unit.dp

/** Horizontal spacing shared by tile labels. */
object TileLabel {
    /**
     * textStart includes this, so changing it also moves the text column.
     */
    val gap = 14.dp

    /** Where the label text column starts. */
    val textStart = Space.m + 30.dp + gap
}
