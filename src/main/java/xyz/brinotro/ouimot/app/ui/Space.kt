package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.unit.dp

/** The spacing scale: gaps and paddings, in dp. */
object Space {
    val xxs = 4.dp
    val xs = 8.dp
    val s = 12.dp
    val m = 16.dp
    val l = 20.dp
    val xl = 28.dp
    val xxl = 40.dp
    /** The page's side margin. */
    val page = 20.dp
    /** Padding of a card that carries one big figure or message. */
    val hero = 24.dp
    /** The smallest tap target. */
    val tapTarget = 44.dp
}
