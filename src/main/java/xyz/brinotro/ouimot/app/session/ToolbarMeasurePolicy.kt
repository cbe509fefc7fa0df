/*
 * Lays out a toolbar row by child index: 0 is close at the left and is required, 2 is an optional
 * scribe at the right, and 1 is an optional status in between, centered when there is room.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import xyz.brinotro.ouimot.app.ui.Space

internal object ToolbarMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val gap = Space.s.roundToPx()
        val slotConstraints = Constraints(maxWidth = width, maxHeight = height)
        val close = measurables[0].measure(slotConstraints)
        val scribe = measurables.getOrNull(2)?.measure(slotConstraints)
        val status = measurables.getOrNull(1)
        // Without a scribe, close's width is reserved on the right too. Example: width 400, close
        // 48, gap 8 gives available 400 - 48 - 48 - 16 = 288.
        val trailing = scribe?.width ?: close.width
        val available = (width - close.width - trailing - gap * 2).coerceAtLeast(0)
        val statusPlaceable = status?.measure(
            Constraints(
                minWidth = 0,
                maxWidth = if (scribe != null) {
                    // A scribe fixes the status width at available, capped at 180dp. Without one,
                    // the status gets its intrinsic width, capped at available.
                    available.coerceAtMost(Dp(180f).roundToPx())
                } else {
                    status.maxIntrinsicWidth(height).coerceAtMost(available)
                },
                maxHeight = height
            ).let {
                // 스크라이브가 있으면 상태 슬롯을 최대 폭으로 고정한다.
                if (scribe != null) it.copy(minWidth = it.maxWidth) else it
            }
        )
        return layout(width, height) {
            close.place(0, (height - close.height) / 2)
            scribe?.place(width - scribe.width, (height - scribe.height) / 2)
            statusPlaceable?.let {
                val min = close.width + gap
                // The centered x is clamped between close plus gap and the trailing edge minus
                // gap. max never falls below min, so an overwide status keeps to the left.
                val max = (width - trailing - gap - it.width).coerceAtLeast(min)
                val centered = (width - it.width) / 2
                it.place(centered.coerceIn(min, max), (height - it.height) / 2)
            }
        }
    }
}
