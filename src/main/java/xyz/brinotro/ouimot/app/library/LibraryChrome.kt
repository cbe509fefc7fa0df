package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.RoundButton
import xyz.brinotro.ouimot.app.ui.windowWidth

/** Height of the top bar. */
val BarHeight = 60.dp

/** Side margin: wider on windows at least 420dp wide, narrower otherwise. */
@Composable
fun listMargin(): Dp = if (windowWidth() >= 420.dp) 20.dp else 16.dp

/** A round top-bar button carrying a symbol, with a spoken [description]. */
@Composable
fun BarButton(symbol: String, description: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // 44dp leaves 8dp above and below inside the 60dp BarHeight; a size set in the caller's
    // modifier comes first in the chain and takes precedence.
    RoundButton(symbol, modifier = modifier.size(44.dp), description = description, onClick = onClick)
}
