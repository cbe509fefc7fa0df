package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.graphics.Color

/** One metric-ring value. */
data class RingValue(val id: String, val progress: Double, val color: Color)
