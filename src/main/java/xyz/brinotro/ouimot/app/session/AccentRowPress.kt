package xyz.brinotro.ouimot.app.session

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Keeps the accent row marked as pressed until the press is released or cancelled.
suspend fun PressGestureScope.awaitPressRelease(down: MutableState<Boolean>, offset: Offset) {
    down.value = true
    // Either a release or a cancel resumes here, so the pressed mark is always cleared afterwards.
    tryAwaitRelease()
    down.value = false
}
