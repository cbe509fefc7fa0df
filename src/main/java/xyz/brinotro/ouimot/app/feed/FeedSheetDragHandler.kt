package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Drags the sheet directly and keeps a smoothed velocity, so that releasing
// the drag settles the sheet with the speed of the gesture.
private class FeedSheetDragHandler(val lowest: Float, val stops: List<Float>, val highest: Float, val onDismiss: () -> Unit, val detents: List<Detent>, val showing: State<Boolean>, val top: MutableFloatState, val half: Float, val resting: MutableState<Detent?>, val scope: CoroutineScope, val moving: MutableState<Job?>, val full: MutableFloatState) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each drag event smooths the velocity as 0.6 old plus 0.4 new; from 0, moving 10 px in
        // 0.01 s gives 400 px/s.
        var velocity = 0f
        // The time step is at least 1 ms, so two events in the same tick never divide by zero. A
        // cancelled drag settles with zero velocity, so position alone picks the stop.
        detectVerticalDragGestures(onDragStart = {
            velocity = 0f
        }, onVerticalDrag = { change, amount ->
            change.consume()
            val dt = (change.uptimeMillis - change.previousUptimeMillis).coerceAtLeast(1L) / 1_000f
            velocity = velocity * 0.6f + (amount / dt) * 0.4f
            drag(highest, showing, moving, resting, top, amount)
        }, onDragEnd = {
            settle(lowest, stops, highest, onDismiss, detents, showing, top, half, resting, scope, moving, full, velocity)
        }, onDragCancel = {
            settle(lowest, stops, highest, onDismiss, detents, showing, top, half, resting, scope, moving, full, 0f)
        })
    }

}
