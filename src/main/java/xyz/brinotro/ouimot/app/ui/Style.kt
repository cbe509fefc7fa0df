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
        style.size, Color.Unspecified, weight = weight, fontFamily = family,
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
    val corner: Dp = Corner.Card
    /**
     * Inner surfaces derive their radius through concentric. For example, a 20dp outer corner with
     * 8dp padding gives 12dp, and 18dp padding hits the 4dp floor.
     */
    val innerCorner: Dp = Corner.Inner
    val deckCorner: Dp = Corner.Deck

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
