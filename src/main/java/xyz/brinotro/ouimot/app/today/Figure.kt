/*
 * A number with its label, color and optional unit.
 */
package xyz.brinotro.ouimot.app.today

import androidx.compose.ui.graphics.Color

internal data class Figure(val value: Int, val label: String, val color: Color, val unit: String? = null)
