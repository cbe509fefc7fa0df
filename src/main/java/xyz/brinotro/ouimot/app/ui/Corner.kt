/*
 * Fixed corner radii in dp, one named value per surface kind.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.unit.dp

/** 표면의 모서리 곡률. */
object Corner {
	val card = 22.dp
	val inner = 16.dp
	val deck = 32.dp
	val group = 24.dp
}
