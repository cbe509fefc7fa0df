package xyz.brinotro.ouimot.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import kotlin.math.min
import kotlinx.coroutines.delay

/** A number in the figure face with an optional unit inline after it. Each
 * digit rolls on change (see [RollingDigit]); accessibility reads the number
 * and the unit as one description. */
@Composable
fun BigNumber(
    value: Int,
    modifier: Modifier = Modifier,
    unit: String? = null,
    size: Float = 34f,
    color: Color = LocalPalette.current.label,
) {
    val palette = LocalPalette.current
    val style = textStyle(size.sp, color, FontWeight.Bold, LocalFonts.current.figure, monospacedDigits = true)
    val formatted = remember(value) { NumberFormat.getIntegerInstance().format(value) }
    var previous by remember { mutableStateOf(value) }
    // The previous value is read here before the effect below stores the new one, so each change
    // compares against the last value. Equal values count as rising.
    val increasing = value >= previous
    LaunchedEffect(value) { previous = value }

    Row(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = formatted + (unit ?: "")
        },
        horizontalArrangement = Arrangement.spacedBy(Space.xxs),
        verticalAlignment = Alignment.Top,
    ) {
        // The digits scale down as one unit when the value outgrows its slot,
        // instead of clipping.
        Row(
            modifier = Modifier
                .alignByBaseline()
                .weight(1f, fill = false)
                .minimumScaleFactor(0.5f)
                .clearAndSetSemantics {},
            verticalAlignment = Alignment.Top,
        ) {
            // Grouping separators from the locale format, such as the comma in "1,234", get their
            // own slots and roll like digits.
            formatted.forEachIndexed { index, c ->
                // Keyed from the right so each place value keeps its own digit state.
                key(formatted.length - index) {
                    RollingDigit(digit = c, rising = increasing, style = style)
                }
            }
        }
        if (unit != null) {
            Txt(
                text = unit,
                style = IosTextStyle.subheadline,
                color = palette.secondary,
                weight = FontWeight.SemiBold,
                modifier = Modifier.alignByBaseline().clearAndSetSemantics {},
                maxLines = 1,
            )
        }
    }
}

/** One character that rolls on change: the old glyph slides out while the new
 * one slides in from the opposite edge (upward for increases), spring-animated,
 * with a clip so only whole glyphs show. The travel is the glyph's own height.
 * With reduce motion the new glyph appears at once. */
@Composable
private fun RollingDigit(digit: Char, rising: Boolean, style: TextStyle) {
    var shown by remember { mutableStateOf(digit) }
    var outgoing by remember { mutableStateOf<Char?>(null) }
    var ascending by remember { mutableStateOf(true) }
    val progress = remember { Animatable(1f) }
    val reduceMotion = reduceMotion()

    LaunchedEffect(digit) {
        // The effect also runs on first composition, when digit already equals shown, so a digit
        // never rolls on appear.
        if (digit == shown) return@LaunchedEffect
        // The old glyph must be captured before shown is overwritten.
        outgoing = shown
        shown = digit
        ascending = rising
        if (reduceMotion) {
            progress.snapTo(1f)
            outgoing = null
        } else {
            progress.snapTo(0f)
            progress.animateTo(1f, Style.Motion.spring(0.35, 0.0))
            // If digit changes mid-roll, this effect is cancelled and restarted. The half-faded
            // outgoing glyph is replaced by the glyph that was rolling in, and the new roll starts
            // from zero progress.
            outgoing = null
        }
    }

    Box(Modifier.clipToBounds()) {
        // Increase: digits climb (new rises from below); decrease: the reverse.
        val direction = if (ascending) 1f else -1f
        outgoing?.let { old ->
            BasicText(
                text = old.toString(),
                style = style,
                modifier = Modifier.graphicsLayer {
                    // size is the glyph layer's own size. With ascending and progress 0, the old
                    // glyph sits in place and the new one is one glyph height lower (positive y is
                    // down). At 1, the old glyph is one height above and fully transparent.
                    translationY = -direction * progress.value * size.height
                    alpha = 1f - progress.value
                },
                maxLines = 1,
            )
        }
        BasicText(
            text = shown.toString(),
            style = style,
            modifier = Modifier.graphicsLayer {
                translationY = direction * (1f - progress.value) * size.height
                alpha = progress.value
            },
            maxLines = 1,
        )
    }
}

/** Concentric activity rings: each value fills an arc (0...1) in its color
 * over a faint track of the same color, and the rings sweep in on appear
 * (spring animated). Rings stack inward in list order at equal gaps. */
@Composable
fun ActivityRings(
    rings: List<RingValue>,
    modifier: Modifier = Modifier,
    lineWidth: Dp = 14.dp,
    spacing: Dp = 3.dp,
) {
    val reduceMotion = reduceMotion()
    // Under reduce motion this starts true, so the delay is skipped and the rings snap to their
    // values.
    var shown by remember { mutableStateOf(reduceMotion) }
    LaunchedEffect(Unit) {
        if (!shown) {
            // Brief pause before the rings sweep in.
            delay(150)
            shown = true
        }
    }
    // key(ring.id) keeps each ring's Animatable with its id across reorders. The result stays
    // index-aligned with rings for the Canvas below.
    val animated = rings.map { ring ->
        key(ring.id) {
            val target = if (shown) ring.progress.coerceIn(0.0, 1.0).toFloat() else 0f
            val anim = remember { Animatable(0f) }
            // Heavier spring for the opening fill, softer for value changes after.
            val firstTarget = remember { BooleanArray(1) { true } }
            LaunchedEffect(target) {
                if (reduceMotion) {
                    anim.snapTo(target)
                } else if (target > 0f || !firstTarget[0]) {
                    val spec = if (firstTarget[0]) {
                        Style.Motion.spring<Float>(1.2, 0.12)
                    } else {
                        Style.Motion.spring<Float>(0.9, 0.15)
                    }
                    firstTarget[0] = false
                    anim.animateTo(target, spec)
                }
            }
            anim.value
        }
    }

    Canvas(modifier.aspectRatio(1f).clearAndSetSemantics {}) {
        val lw = lineWidth.toPx()
        val gap = spacing.toPx()
        val center = Offset(size.width / 2f, size.height / 2f)

        for (i in rings.indices) {
            val ring = rings[i]
            // This is the radius inset of ring i's stroke centre. With lw 14 and gap 3, rings sit
            // at 7, 24 and 41 px in from the edge. The half stroke keeps ring 0's outer edge on
            // the frame.
            val inset = lw / 2f + i * (lw + gap)
            val arcSize = Size(size.width - 2f * inset, size.height - 2f * inset)
            // Rings that no longer fit inside the frame are not drawn.
            if (arcSize.width <= 0f) continue
            val topLeft = Offset(inset, inset)

            // Track, then a sweep gradient from 78 % alpha at 12 o'clock to
            // 100 % at the progress endpoint, rotated so the gradient's 0°
            // aligns with the top of the frame.
            drawArc(
                color = ring.color.copy(alpha = ring.color.alpha * 0.20f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = lw),
            )

            val shown2 = animated[i]
            if (shown2 > 0f) {
                // The floor keeps the end stop past the 0 stop, so the gradient never has two
                // stops at one position. It uses the target progress, so the colour ramp stays
                // fixed while the arc sweeps.
                val endFrac = ring.progress.coerceIn(0.01, 1.0).toFloat()
                val brush = Brush.sweepGradient(
                    0f to ring.color.copy(alpha = ring.color.alpha * 0.78f),
                    endFrac to ring.color,
                    center = center,
                )
                withTransform({
                    // drawArc's 0° is 3 o'clock; this turns it to 12 o'clock.
                    rotate(degrees = -90f, pivot = center)
                }) {
                    drawArc(
                        brush = brush,
                        startAngle = 0f,
                        sweepAngle = shown2 * 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = lw, cap = StrokeCap.Round),
                    )
                }
            }
        }
    }
}

/** A full-pill progress track: a tint-colored capsule fills [value] of a
 * fill-colored track. [pending] shows as a 35 % alpha segment right after the
 * solid fill. The solid fill springs to its new width unless [animated] is
 * false. A nonzero fill is never narrower than [height]. */
@Composable
fun CapsuleProgress(
    value: Double,
    modifier: Modifier = Modifier,
    pending: Double = 0.0,
    tint: Color = LocalPalette.current.accent,
    height: Dp = 6.dp,
    animated: Boolean = true,
) {
    val palette = LocalPalette.current
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(height)
            .background(palette.fill, CircleShape),
    ) {
        fun width(fraction: Double) =
            if (fraction > 0) {
                // The fill is capped at full width and is never narrower than one height, so it
                // stays a whole capsule. With height 6dp and maxWidth 300dp, 0.01 gives 3dp,
                // raised to 6dp. Zero, negative or NaN fractions give 0dp.
                maxOf(height, maxWidth * min(fraction, 1.0).toFloat())
            } else {
                0.dp
            }
        // Pending sits behind the solid segment: visible only where it
        // extends past the solid fill.
        Box(
            Modifier
                .width(width(value + pending))
                .fillMaxHeight()
                .background(tint.copy(alpha = tint.alpha * 0.35f), CircleShape),
        )
        // Only the solid segment animates. The pending segment jumps straight to its new width.
        val solidWidth by animateDpAsState(
            targetValue = width(value),
            animationSpec = if (animated) Style.Motion.spring(0.5, 0.0) else snap(),
            label = "progress",
        )
        // This is drawn after the pending box so it sits on top of it.
        Box(
            Modifier
                .width(solidWidth)
                .fillMaxHeight()
                .background(tint, CircleShape)
                .align(Alignment.CenterStart),
        )
    }
}
