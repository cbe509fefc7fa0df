package xyz.brinotro.ouimot.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import xyz.brinotro.ouimot.content.Word
import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpOffset
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
/**
 * The design tokens, shared by every screen: palette, type, spacing, corners, haptics and motion.
 */
object Style {

    // Palette: read from the active theme's [LocalPalette].
    val masculine @Composable @ReadOnlyComposable get() = LocalPalette.current.masculine
    val feminine  @Composable @ReadOnlyComposable get() = LocalPalette.current.feminine
    /** The article colour for the word's grammatical gender; the secondary colour for
     *  genderless / both. */
    @Composable
    @ReadOnlyComposable
    fun articleColor(word: Word): Color = when (word.grammaticalGender) {
        // Masculine and feminine words take the palette's masculine and feminine colours, which
        // change with the active theme.
        Word.Gender.masculine -> masculine
        Word.Gender.feminine -> feminine
        // Both and none share the secondary colour. The when has no else, so a new Gender case
        // will not compile until it is mapped here.
        Word.Gender.both, Word.Gender.none -> LocalPalette.current.secondary
    }

    /** Semantic colors. */
    val reviews    @Composable @ReadOnlyComposable get() = LocalPalette.current.reviews
    val newWords   @Composable @ReadOnlyComposable get() = LocalPalette.current.newWords
    val minutes    @Composable @ReadOnlyComposable get() = LocalPalette.current.minutes
    val memory     @Composable @ReadOnlyComposable get() = LocalPalette.current.memory
    val accent     @Composable @ReadOnlyComposable get() = LocalPalette.current.accent
    /** Solid-tonal fill in the accent hue. */
    val accentFill @Composable @ReadOnlyComposable get() = LocalPalette.current.accentFill
    /**
     * feedAccent is a separate palette entry from accent, so each theme can set it on its own.
     */
    val feedAccent @Composable @ReadOnlyComposable get() = LocalPalette.current.feedAccent
    val good @Composable @ReadOnlyComposable get() = LocalPalette.current.good
    val bad  @Composable @ReadOnlyComposable get() = LocalPalette.current.bad
    val caution @Composable @ReadOnlyComposable get() = LocalPalette.current.caution

    /** Content ink, page and surface backgrounds. */
    val ink          @Composable @ReadOnlyComposable get() = LocalPalette.current.ink
    val page         @Composable @ReadOnlyComposable get() = LocalPalette.current.page
    val surface      @Composable @ReadOnlyComposable get() = LocalPalette.current.surface
    val surfaceAbove @Composable @ReadOnlyComposable get() = LocalPalette.current.surfaceAbove
    /** A recessed (inset) area. */
    val fill         @Composable @ReadOnlyComposable get() = LocalPalette.current.fill
    val well @Composable @ReadOnlyComposable get() = LocalPalette.current.well
    val hairline @Composable @ReadOnlyComposable get() = LocalPalette.current.hairline

    /** The opacity of a colour tint laid on a card, named once so the tint reads the same
     *  across the app. */
    const val tintOpacity = 0.11f

    /** Figures: the figure face, bold by default. */
    @Composable
    @ReadOnlyComposable
    fun figure(style: IosTextStyle = IosTextStyle.title2, weight: FontWeight = FontWeight.Bold): TextStyle =
        font(style, weight, LocalFonts.current.figure)


    /**
     * Footnote size in the text face at semi-bold. The call passes no tracking, so
     * cardLabelTracking has to be applied by the caller.
     */
    @Composable @ReadOnlyComposable fun cardLabel() = font(IosTextStyle.footnote, FontWeight.SemiBold)

    /** The card-label tracking, one definition so the card-face labels stay equal. */
    val cardLabelTracking = 0.3.sp

    /** A [IosTextStyle] rendered in the app face, optionally re-weighted, re-familied or with
     *  monospaced digits. Carries `lineHeight` from the token. */
    @Composable
    @ReadOnlyComposable
    fun font(
        style: IosTextStyle,
        weight: FontWeight = style.weight,
        family: FontFamily = LocalFonts.current.text,
        monospacedDigits: Boolean = false,
    ): TextStyle = textStyle(
        style.size, Color.Unspecified, weight = weight, family = family,
        lineHeight = style.lineHeight, monospacedDigits = monospacedDigits,
    )

    /** The French sentence on a card: serif, semi-bold, large title by default. */
    @Composable
    @ReadOnlyComposable
    fun french(style: IosTextStyle = IosTextStyle.largeTitle): TextStyle =
        font(style, FontWeight.SemiBold, LocalFonts.current.serif)

    /** The example sentence in the reveal: serif, regular weight, title3 by default. */
    @Composable
    @ReadOnlyComposable
    fun sentence(style: IosTextStyle = IosTextStyle.title3): TextStyle =
        font(style, FontWeight.Normal, LocalFonts.current.serif)

    /** A masked cloze's ordinal: the count in the sentence's own serif, with monospaced digits. */
    @Composable
    @ReadOnlyComposable
    fun ordinal(
        style: IosTextStyle = IosTextStyle.subheadline,
        weight: FontWeight = FontWeight.SemiBold,
    ) = font(
        style, weight, LocalFonts.current.serif, monospacedDigits = true)

    /** The spacing scale. */
    val Space: Space = xyz.brinotro.ouimot.app.ui.Space

    /** The corner roles: card, inner surfaces and the deck front. */
    val corner: Dp = Corner.card
    /**
     * Inner surfaces derive their radius through concentric. For example, a 20dp outer corner with
     * 8dp padding gives 12dp, and 18dp padding hits the 4dp floor.
     */
    val innerCorner: Dp = Corner.inner
    val deckCorner: Dp = Corner.deck

    /** The concentric inset: a child surface's radius from its parent's corner and the padding
     *  between them. Floored at 4dp so a child never gets a radius-0 corner. */
    fun concentric(outer: Dp, padding: Dp): Dp = max(outer - padding, 4.dp)

    /** A photo's corner: 7% of its width, kept between 12dp and 28dp. */
    fun pictureCorner(width: Dp): Dp = (width * 0.07f).coerceIn(12.dp, 28.dp)

    /** An inner surface's shape, concentric with an outer corner [outer] inset by [padding]. */
    fun innerShape(outer: Dp, padding: Dp): Shape = InnerShape(outer, padding)

    /**
     * A tactile acknowledgment, chosen as a vocabulary: every call site says WHAT happened,
     * never which platform constant answers.
     */
    enum class Haptic {
        /** A small choice: segment tick from API 34, clock tick before. */
        choose,

        /** A reveal: the virtual-key tick. */
        reveal,

        /** A right answer: confirm, from API 30 only. */
        right,

        /** A wrong answer: reject, from API 30 only. */
        wrong,

        /** A rare, strong event: the long-press feedback. */
        rare;

        fun perform(view: View) {
            val constant = when (this) {
                // SEGMENT_TICK only exists from API 34, so older devices get CLOCK_TICK.
                choose -> if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_TICK
                    else HapticFeedbackConstants.CLOCK_TICK
                reveal -> HapticFeedbackConstants.VIRTUAL_KEY
                // Before API 30 this returns without calling performHapticFeedback, so the right
                // answer has no haptic at all there, rather than a substitute.
                right -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else return
                // Like right, below API 30 there is no feedback instead of a fallback constant.
                wrong -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else return
                rare -> HapticFeedbackConstants.LONG_PRESS
            }
            // Only reached when a constant was chosen, because the early returns above skip this
            // call.
            view.performHapticFeedback(constant)
        }
    }

    /** Motion tokens. Durations are seconds, translated to Compose's milliseconds at the spec. */
    object Motion {
        /**
         * These are seconds, not milliseconds, so pass them through millis before handing them to
         * tween.
         */
        const val exit = 0.2          // element leaving
        const val enter = 0.4         // element arriving
        const val emphasis = 0.6      // deliberate state change
        const val ceremony = 1.5      // rare, measured moments
        const val micro = 0.12        // acknowledgment: press, selection
        /** The one press depth. */
        const val pressScale = 0.98f

        /**
         * Rounds to the nearest millisecond: exit 0.2 gives 200 and micro 0.12 gives 120.
         */
        fun millis(seconds: Double) = (seconds * 1000).roundToInt()

        /** Cubic-bezier easings: ease-in, ease-out and ease-in-out. */
        val easeIn = CubicBezierEasing(0.42f, 0f, 1f, 1f)
        /**
         * Used by no spec in this object; exitCurve uses easeIn and the reduced-motion tween uses
         * easeInOut.
         */
        val easeOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)
        /**
         * Combines the easeIn start handle with the easeOut end handle, so the curve is symmetric
         * about its midpoint.
         */
        val easeInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

        /** The gesture spring: perceptual duration + bounce, turned into a damping ratio and
         *  a stiffness; critically damped at bounce = 0. */
        fun <T> spring(duration: Double, bounce: Double = 0.0, visibilityThreshold: T? = null): SpringSpec<T> {
            // Stiffness is the square of the angular frequency 2π/duration, so duration must be
            // positive. For example, 0.4 s gives omega ≈ 15.71 and stiffness ≈ 246.7, while bounce
            // 0.15 gives a damping ratio of 0.85.
            val omega = 2 * Math.PI / duration
            // Fully qualified because this function is itself named spring, so an unqualified call
            // would resolve here instead of to the Compose spring.
            return androidx.compose.animation.core.spring(
                dampingRatio = (1 - bounce).toFloat(),
                stiffness = (omega * omega).toFloat(),
                visibilityThreshold = visibilityThreshold,
            )
        }

        // Press acknowledges faster than enter arrives; exits run briefer than enters.

        /** Press ack. */
        fun <T> press(): SpringSpec<T> = spring(0.22, bounce = 0.15)
        /** Element arriving. */
        fun <T> enterSpring(): SpringSpec<T> = spring(enter)
        /** Exit: a tween over [exit] with ease-in. */
        fun <T> exitCurve(): AnimationSpec<T> = tween(millis(exit), easing = easeIn)

        /** The reduced-motion gate: when [reduced], [animation] is replaced by a short
         *  ease-in-out tween. */
        fun <T> or(animation: AnimationSpec<T>, reduced: Boolean): AnimationSpec<T> =
            if (reduced) tween(200, easing = easeInOut) else animation
    }
}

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
