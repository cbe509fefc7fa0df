/*
 * Builds a popover outline for Compose: a rounded rectangle with a curved arrow whose tip sits
 * tipX pixels across. The arrow is on the top edge when below is true and on the bottom edge
 * otherwise. createOutline sets aside arrowSize of the height for the arrow and merges both paths
 * into one outline.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** A rounded-rect popover with a visible arrow pointing at ([tipX] px, panel top or bottom). */
internal class PopoverShape(val tipX: Float, val below: Boolean) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val arrowSize = with(density) { ArrowSize.toPx() }
        // half is the arrow's half-width at its base, so the base spans 30dp centred on tipX.
        val half = with(density) { 15.dp.toPx() }
        val r = with(density) { 30.dp.toPx() }
        // Example: height 200 px, arrowSize 12 px and below false give a body from 0 to 188 with
        // the tip at 200.
        val body = if (below) Rect(0f, arrowSize, size.width, size.height) else Rect(0f, 0f, size.width, size.height - arrowSize)
        val rounded = Path().apply { addRoundRect(RoundRect(body, CornerRadius(r))) }
        val arrow = Path().apply {
            if (below) {
                // The base sits 1 px inside the body, so the arrow overlaps the body's edge rather
                // than just touching it.
                moveTo(tipX - half, arrowSize + 1f)
                // Control points pull each flank in to 0.45 of the half-width and to 4 px from the
                // tip, so the flanks curve inward to a rounded point.
                cubicTo(tipX - half * 0.45f, arrowSize + 1f, tipX - 4f, 0f, tipX, 0f)
                cubicTo(tipX + 4f, 0f, tipX + half * 0.45f, arrowSize + 1f, tipX + half, arrowSize + 1f)
            } else {
                moveTo(tipX - half, size.height - arrowSize - 1f)
                cubicTo(tipX - half * 0.45f, size.height - arrowSize - 1f, tipX - 4f, size.height, tipX, size.height)
                cubicTo(tipX + 4f, size.height, tipX + half * 0.45f, size.height - arrowSize - 1f, tipX + half, size.height - arrowSize - 1f)
            }
            close()
        }
        return Outline.Generic(Path.combine(PathOperation.Union, rounded, arrow))
    }

    override fun equals(other: Any?): Boolean =
        other is PopoverShape && other.tipX == tipX && other.below == below

    override fun hashCode(): Int = tipX.hashCode() * 31 + below.hashCode()
}
