/*
 * Keeps a title's collapsed amount in step with nested scrolling. Upward scroll is taken before
 * the child list moves, and downward leftovers after it. So the list scrolls only once the title
 * is fully collapsed, and the title reopens only once the list stops consuming. height and
 * collapsed are Compose state, so writes from scrolling and the settle animation recompose
 * readers.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import xyz.brinotro.ouimot.app.ui.Style

/**
 * Tracks how far a title of [height] is collapsed, driven by nested scrolling.
 * The NestedScrollConnection also settles a partly collapsed title after a fling.
 */
class CollapsingTitle(startsCollapsed: Boolean = false) {

    var height by mutableFloatStateOf(0f)
    var collapsed by mutableFloatStateOf(0f)
    internal var collapseWhenMeasured = startsCollapsed

    /**
     * With height still 0 the request cannot be applied, so it is kept in collapseWhenMeasured
     * instead.
     */
    fun collapse() {
        if (height > 0f) {
            collapsed = height
        } else {
            collapseWhenMeasured = true
        }
    }

    val connection = object : NestedScrollConnection {
        override fun onPreScroll(
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            if (available.y >= 0f) return Offset.Zero

            // delta is negative and capped at the room left. With height 100 and collapsed 30,
            // available -50 gives -50 and collapsed 80, while available -100 gives -70 and
            // collapsed 100.
            val delta = maxOf(available.y, -(height - collapsed))
            collapsed -= delta
            return Offset(0f, delta)
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            if (available.y <= 0f) return Offset.Zero

            // The title expands only by what is collapsed: collapsed 30 and available 40 gives 30,
            // leaving 10 for the parent.
            val delta = minOf(available.y, collapsed)
            collapsed -= delta
            return Offset(0f, delta)
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // A partly collapsed title snaps to whichever end is nearer
            if (collapsed > 0f && collapsed < height) {
                // With height 100, collapsed 60 settles at 100 and collapsed 50 settles at 0.
                val toCollapsed = if (collapsed > (height / 2)) height else 0f
                animate(
                    initialValue = collapsed,
                    targetValue = toCollapsed,
                    initialVelocity = 0f,
                    animationSpec = Style.Motion.spring(0.3, 0.0),
                    block = { value, _ -> collapsed = value }
                )
            }
            // No fling velocity is consumed, even when the title snaps.
            return Velocity.Zero
        }
    }
}
