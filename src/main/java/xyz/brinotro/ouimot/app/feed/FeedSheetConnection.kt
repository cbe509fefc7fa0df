/*
 * Turns nested scroll from the sheet's content into sheet movement: scroll deltas go to `drag`,
 * which moves `top`, and a fling hands its velocity to `settle` along with the stops, detents and
 * dismiss callback. The Compose states passed in are shared with the sheet's drag handler, so
 * scrolling and direct dragging move the same `top`.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.math.abs

// Scrolling content pushes the sheet. `onPreScroll` takes upward user scrolls
// while the sheet is below `highest`; `onPostScroll` takes what the content
// leaves over of downward ones.
private class FeedSheetConnection(val highest: Float, val showing: State<Boolean>, val top: MutableFloatState, val moving: MutableState<Job?>, val resting: MutableState<Detent?>, val stops: List<Float>, val lowest: Float, val onDismiss: () -> Unit, val detents: List<Detent>, val half: Float, val scope: CoroutineScope, val full: MutableFloatState) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only upward deltas (negative y) are taken here; downward ones reach the content first
        // and return through onPostScroll.
        if (!showing.value || available.y >= 0f) return Offset.Zero
        if (top.floatValue >= highest) return Offset.Zero
        if (source == NestedScrollSource.UserInput) {
            // Both values are negative, so maxOf keeps the smaller move: with top 300 and highest
            // 500, available -50 gives -50, while -300 is capped at -200 and the content keeps the
            // remaining -100.
            val climb = maxOf(available.y, top.floatValue - highest)
            drag(highest, showing, moving, resting, top, climb)
            return Offset(0f, climb)
        }
        return Offset.Zero
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (!showing.value || available.y <= 0f) return Offset.Zero
        if (source == NestedScrollSource.UserInput) {
            drag(highest, showing, moving, resting, top, available.y)
            return Offset(0f, available.y)
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!showing.value) return Velocity.Zero
        // Already resting on a stop: there is nothing for a fling to settle.
        val current = top.floatValue
        if (stops.any { abs(it - current) < 1f }) return Velocity.Zero
        settle(lowest, stops, highest, onDismiss, detents, showing, top, half, resting, scope, moving, full, available.y)
        // Returning the whole velocity leaves none for the content, so it does not fling while the
        // sheet settles.
        return available
    }
}
