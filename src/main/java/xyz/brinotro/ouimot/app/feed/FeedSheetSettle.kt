package xyz.brinotro.ouimot.app.feed

import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import xyz.brinotro.ouimot.app.ui.Style

/**
 * Moves the sheet when its visibility changes: up to the resting detent
 * (the first one if none is set yet), or out of sight when hidden.
 */
private class FeedSheetSettle(val visible: Boolean, val detents: List<Detent>, val reduced: Boolean, val resting: MutableState<Detent?>, val half: Float, val scope: CoroutineScope, val moving: MutableState<Job?>, val top: MutableFloatState, val shown: MutableState<Boolean>, val full: MutableFloatState) {

    suspend fun execute() {
        if (visible) {
            // With no resting detent yet, the first one is used and stored; `detents` must not be
            // empty or `first()` throws.
            val target = resting.value ?: detents.first()
                .also { resting.value = it }
            moveTo(scope, moving, top, sheetHeight(half, full, target),
                Style.Motion.or(Style.Motion.spring(0.45, 0.0), reduced))
        } else {
            // Slide out, then leave the composition once the exit has finished.
            moveTo(scope, moving, top, 0f, tween<Float>(260, easing = Style.Motion.easeIn)) {
                // Runs only after the exit finishes, so the sheet stays composed while sliding
                // out.
                shown.value = false
            }
        }
    }

}
