/*
 * Swallows every pointer change in an endless loop, so the function never returns normally.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.blockTouches(): Nothing {
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
