/*
 * Exposes optional accent keys through a composition local that defaults to null, and draws an
 * accent-letter row at the bottom of a Box when a target exists and the soft keyboard is showing.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import xyz.brinotro.ouimot.app.session.AccentKeys
import xyz.brinotro.ouimot.app.session.AccentRow

val LocalPrepAccents: ProvidableCompositionLocal<AccentKeys?> = compositionLocalOf { null }

/** 只在有输入目标且软键盘弹出时，在底部显示重音字母条。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BoxScope.PrepAccentRow(keys: AccentKeys) {
    val imeVisible = keys.target != null && WindowInsets.isImeVisible
    if (imeVisible) {
        // 点击时再读 target，聚焦目标变了也能送到当前的输入框
        val onLetter: (String) -> Unit = remember(keys) { { letter -> keys.target?.invoke(letter) } }
        AccentRow(onLetter, Modifier.align(Alignment.BottomCenter))
    }
}
