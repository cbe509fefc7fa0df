package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

/**
 * Where a bubble is placed: its offset, width, the tip's position and whether it sits below.
 */
internal data class Placement(
    val offset: IntOffset,
    val width: Dp,
    /** Horizontal position of the tip. */
    val tipX: Float,
    val below: Boolean,
)
