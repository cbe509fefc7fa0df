/*
 * Draws a horizontally scrolling row of accented French letter keys, each reporting a tap by
 * passing its letter to the caller's callback. Each key has its own remembered boolean.
 * awaitPressRelease sets it on press and clears it on release or cancel, and the key's background
 * reads it to show the pressed colour. The pointer input is keyed on both the letter and the
 * callback, so a new callback restarts gesture detection rather than leaving a stale callback in
 * use.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt

// Keeps the accent row marked as pressed until the press is released or cancelled.
suspend fun PressGestureScope.awaitPressRelease(down: MutableState<Boolean>, offset: Offset) {
    down.value = true
    // tryAwaitRelease returns whether the press ended in a release or a cancel. The result is
    // ignored because either way the highlight must end.
    tryAwaitRelease()
    down.value = false
}

/**
 * Fixed key order. The row scrolls, so the list may be longer than the screen is wide.
 */
private val accentLetters = listOf("é", "è", "ê", "ë", "à", "â", "ç", "î", "ï", "ô", "û", "ù", "ü", "œ")

/** 键盘上方的重音字母行：点一个字母就交给 onLetter；按键不抢输入框的焦点。 */
@Composable
fun AccentRow(onLetter: (String) -> Unit, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    Row(
        modifier.fillMaxWidth().background(palette.chrome).horizontalScroll(rememberScrollState())
            .padding(horizontal = Space.xs, vertical = Space.xxs),
        horizontalArrangement = Arrangement.spacedBy(Space.xxs),
    ) {
        for (letter in accentLetters) {
            // Calling remember inside the loop ties the state to each iteration's call position,
            // so every letter keeps its own pressed flag across recompositions.
            val down = remember { mutableStateOf(false) }
            Box(
                Modifier.size(40.dp, 44.dp)
                    .background(if (down.value) palette.fill else palette.surface, RoundedCornerShape(Corner.inner))
                    .pointerInput(letter, onLetter) { detectTapGestures(onPress = { awaitPressRelease(down, it) }, onTap = { onLetter(letter) }) }
                    .semantics { contentDescription = letter; role = Role.Button },
                contentAlignment = Alignment.Center,
            ) { Txt(letter, IosTextStyle.title3, palette.label, family = LocalFonts.current.serif) }
        }
    }
}
