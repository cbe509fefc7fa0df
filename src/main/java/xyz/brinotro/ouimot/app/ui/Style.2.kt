package xyz.brinotro.ouimot.app.ui

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// ── Haptics ────────────────────────────────────────────────────────────────────

// Remember the view once, then returns a lambda that can fire any Haptic.
@Composable
fun rememberHaptics(): (Style.Haptic) -> Unit {
    val view = LocalView.current
    // Keyed on the view, so callers get the same lambda until the view changes.
    return remember(view) {
        { h: Style.Haptic -> h.perform(view) }
    }
}

// Fires the given feedback whenever trigger changes, but only if condition passes.
@Composable
fun <T> SensoryFeedback(
    feedback: Style.Haptic,
    trigger: T,
    condition: (old: T, new: T) -> Boolean = { _, _ -> true },
) {
    SensoryFeedback(trigger) { old, new ->
        if (condition(old, new)) feedback else null
    }
}

// Lower-level variant where the feedback itself depends on (old, new).
// Return null to stay silent for that transition.
@Composable
fun <T> SensoryFeedback(
    trigger: T,
    feedback: (old: T, new: T) -> Style.Haptic?,
) {
    val view = LocalView.current
    // A plain array rather than state, so recording the last value never triggers another
    // recomposition. Seeded with the first trigger, so nothing fires on first composition.
    val last = remember { arrayOf<Any?>(trigger) }
    // This fires on EVERY recomposition, not just when `trigger` actually changes.
    // The array acts as a guard that only fires when the value has genuinely changed.
    SideEffect {
        // Triggers are compared with equals, so an equal but distinct value stays silent.
        if (last[0] != trigger) {
            val old = last[0]
            // Stored before calling feedback, so the next comparison uses the new value even if
            // feedback returns null.
            last[0] = trigger

            // last[0] only ever holds values of T, so the cast holds.
            @Suppress("UNCHECKED_CAST")
            feedback(old as T, trigger)?.perform(view)
        }
    }
}

// ── Reduced motion ─────────────────────────────────────────────────────────────
// Composable that reads the system animation scale; 0 means animations are off.
@Composable
fun reduceMotion(): Boolean {
    val context = LocalContext.current
    // The setting is read once per context and kept. A missing setting defaults to 1, which counts
    // as motion on.
    return remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) == 0f
    }
}

// ── Modifiers ──────────────────────────────────────────────────────────────────

/**
 * PRESS FEEL — squash on touch for custom/clickable elements that don't have a
 * system press state. (Plain Material Buttons/Cards already feel pressed via their
 * built-in indication — don't double up.) Pass in the InteractionSource's pressed
 * state and apply to custom clickables.
 *
 * reduceMotion: instead of scale, flatten to opacity-only dip
 */
@Composable
fun Modifier.pressFeel(pressed: Boolean): Modifier {
    val reduce = reduceMotion()
    val motion = if (reduce) {
        tween<Float>(
            durationMillis = Style.Motion.millis(0.12),
            easing = Style.Motion.easeOut
        )
    } else {
        Style.Motion.press()
    }

    // With reduced motion only opacity changes, with a deeper 0.7 dip in place of the squash.
    val scaleTarget = if (pressed && !reduce) 0.98f else 1.0f
    val alphaTarget =
        if (pressed) (if (reduce) 0.7f else 0.92f) else 1.0f

    val scale by animateFloatAsState(
        targetValue = scaleTarget,
        animationSpec = motion,
        label = "press scale"
    )
    val alpha by animateFloatAsState(
        targetValue = alphaTarget,
        animationSpec = motion,
        label = "press alpha"
    )

    return this.graphicsLayer {
        scaleX = scale
        scaleY = scale
        this.alpha = alpha
    }
}

// ── iOS-style shadow ───────────────────────────────────────────────────────────
// Converts an iOS shadow radius to a Compose blur radius via radius / 0.57735

private fun iosShadow(opacity: Float, radius: Float, y: Float): androidx.compose.ui.graphics.shadow.Shadow {
    // Each triple is (opacity, radius, y). For example, radius 4 gives a blur of about 6.93 dp.
    return androidx.compose.ui.graphics.shadow.Shadow(
        radius = (radius / 0.57735f).dp,
        color = Color.Black.copy(alpha = opacity),
        offset = DpOffset(0.dp, y.dp),
    )
}

/**
 * ELEVATION — in LIGHT mode, the surface fill sits on two stacked iOS-style
 * drop shadows taken from the level. DARK MODE IS FLAT: no shadows, a floating
 * level uses the raised surface tone, and a faint top-lit border marks the edge.
 */
// Dark border: 0.5.dp vertical gradient from 12 % white at the top to clear halfway down.
@Composable
fun Modifier.elevation(
    level: Elevation,
    shape: Shape,
    surface: Color = LocalPalette.current.surface,
): Modifier {
    val p = LocalPalette.current
    return if (p.isDark) {
        // Dark mode: surface fill + gradient border
        this
            .background(if (level == Elevation.floating) p.surfaceAbove else surface, shape)
            .border(
                BorderStroke(
                    0.5.dp,
                    Brush.verticalGradient(
                        0f to Color.White.copy(alpha = 0.12f),
                        0.5f to Color.White.copy(alpha = 0.0f),
                    ),
                ),
                shape,
            )
    } else {
        // Light mode: two iOS-style shadows beneath the surface fill.
        val shadows = level.shadows
        // The level must provide at least two shadows. Both are drawn before the fill, so they sit
        // beneath it.
        this
            .dropShadow(shape, iosShadow(shadows[0].first, shadows[0].second, shadows[0].third))
            .dropShadow(shape, iosShadow(shadows[1].first, shadows[1].second, shadows[1].third))
            .background(surface, shape)
    }
}

/** PAPER — fills with the palette's page tone. */
@Composable
fun Modifier.paper(): Modifier {
    val p = LocalPalette.current
    return this.background(p.page)
}

/** A soft edge stroke — a 0.5 hairline in LIGHT mode, nothing in DARK mode. */
@Composable
fun Modifier.hairline(shape: Shape): Modifier {
    val p = LocalPalette.current
    return if (p.isDark) this
    else border(0.5.dp, p.hairline, shape)
}

/**
 * Inner shape concentric with an outer shape of radius `outer` padded by
 * `padding`, shrunk further by `inset` and never below zero.
 */
fun InnerShape(outer: Dp, padding: Dp, inset: Dp = 0.dp): Shape = RoundedCornerShape(
    max(Style.concentric(outer, padding) - inset, 0.dp)
)

// ── Cards ──────────────────────────────────────────────────────────────────────

/**
 * CARD — the base panel of the app, full width with a hairline rim.
 * `background` defaults to the palette surface.
 */
@Composable
fun Modifier.card(
    padding: Dp = Space.m,
    background: Color = LocalPalette.current.surface,
): Modifier {
    val shape = RoundedCornerShape(Corner.card)
    // Fill and rim come before padding, so the padding lands inside the rounded panel.
    return this
        .fillMaxWidth()
        .background(background, shape)
        .hairline(shape)
        .padding(padding)
}

/** INSET — a smaller-radius surface panel with a hairline rim. */
@Composable
fun Modifier.inset(padding: Dp = Space.m): Modifier {
    val shape = RoundedCornerShape(Corner.inner)
    return this
        .fillMaxWidth()
        .background(LocalPalette.current.surface, shape)
        .hairline(shape)
        .padding(padding)
}

/** WELL — a recessed fill in the palette's well tone. */
@Composable
fun Modifier.well(padding: Dp = Space.m, corner: Dp = Corner.inner): Modifier {
    return this
        .fillMaxWidth()
        .background(LocalPalette.current.well, RoundedCornerShape(corner))
        .padding(padding)
}

/**
 * Custom "minimum scale factor" modifier.
 * Shrinks the content to fit a bounded width by using measurement-time scaling,
 * but never below `minimum`.
 */
fun Modifier.minimumScaleFactor(minimum: Float): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(Constraints())
    // Content is measured with unbounded constraints to get its natural size; a bounded width only
    // sets how far it shrinks.
    val containerWidth = constraints.maxWidth
    // For example, 200 px of content in a 150 px container scales by 0.75; with minimum 0.8 it
    // stays at 0.8 and is 160 px wide.
    val scale = if (constraints.hasBoundedWidth && placeable.width > containerWidth) {
        max(minimum, containerWidth.toFloat() / placeable.width)
    } else {
        1f
    }
    // The reported width is clamped to the container, so in the 160 px case it reports 150 px.
    val width = min(
        ceil(placeable.width * scale).toInt(),
        if (constraints.hasBoundedWidth) containerWidth else Constraints.Infinity
    ).coerceAtLeast(constraints.minWidth)
    // Height follows the same scale and is then forced into the incoming min/max height.
    val height = ceil(placeable.height * scale).toInt()
        .coerceIn(constraints.minHeight, constraints.maxHeight)
    layout(width, height) {
        // x centres the scaled content. In the 160 px case it is (150 - 160) / 2 = -5, so both
        // sides overflow equally.
        placeable.placeWithLayer(
            x = ((width - placeable.width * scale) / 2f).roundToInt(),
            y = 0,
        ) {
            this.scaleX = scale
            this.scaleY = scale
            // Scaling from the top-left corner means the placed x and y are where the scaled
            // content's corner lands, which the centring math relies on.
            this.transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0f, 0f)
        }
    }
}
