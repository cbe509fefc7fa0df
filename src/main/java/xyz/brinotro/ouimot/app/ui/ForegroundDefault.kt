/*
 * A function object that always returns Color.Unspecified, the default foreground color.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.graphics.Color

/** 전경색의 기본값: 정해지지 않음(Unspecified). */
internal object ForegroundDefault : () -> Color {
    override fun invoke(): Color = Color.Unspecified
}
