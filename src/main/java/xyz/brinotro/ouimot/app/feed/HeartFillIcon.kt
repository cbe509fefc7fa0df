package xyz.brinotro.ouimot.app.feed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.SfSymbol

/** 雙擊時浮現的愛心圖示。 */
internal val heartFillIcon: @Composable AnimatedVisibilityScope.() -> Unit = {
    SfSymbol("heart.fill", 96.sp, Color.White.copy(alpha = 0.9f))
}
