package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSp
import kotlin.math.roundToInt

// Ascender and descender as fractions of the font size.
private const val sfAscender = 0.952f
private const val sfDescender = 0.241f

/** Foreground colour for text; when unspecified, the palette label colour is used. */
val LocalForeground: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

@Composable
fun foreground(): Color = LocalForeground.current.takeOrElse { LocalPalette.current.label }

/** Glyphs centered in the line box, with no leading trimmed. */
private val iosLines = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)

/**
 * "tnum" turns on tabular figures so digits share one width. With font padding off, only the line
 * height and lineHeightStyle set the line box.
 */
fun textStyle(
    size: TextUnit,
    color: Color,
    weight: FontWeight,
    family: FontFamily,
    align: TextAlign = TextAlign.Start,
    lineHeight: TextUnit = TextUnit.Unspecified,
    tracking: TextUnit = TextUnit.Unspecified,
    monospacedDigits: Boolean = false,
): TextStyle = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = family,
    fontFeatureSettings = if (monospacedDigits) "tnum" else null,
    letterSpacing = tracking,
    textAlign = align,
    lineHeight = lineHeight,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = iosLines,
)

/**
 * Applies only when both line height and font size are in sp; otherwise the modifier is returned
 * unchanged.
 */
private fun Modifier.iosLineBox(style: TextStyle, last: LastLayout): Modifier =
    if (!style.lineHeight.isSp || !style.fontSize.isSp) this
    else layout { measurable, constraints ->
        val text = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
        // last.result is set from onTextLayout, so it holds the previous layout pass; on the first
        // pass it is still null and the measured height is used.
        val result = last.result
        // With a measured layout, the box runs from the first baseline minus the
        // ascender to the last baseline plus the descender, and the glyphs are
        // shifted up to match; otherwise the measured height is used as is.
        if (result == null || result.lineCount == 0) {
            layout(text.width, text.height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
                text.place(0, 0)
            }
        } else {
            val caps = toPx(style.fontSize)
            // At 17px font size, first and last baselines both at 20: top = round(20 − 16.18) = 4,
            // bottom = round(20 + 4.10) = 24, so the box is 20px high.
            val top = (result.firstBaseline - sfAscender * caps).roundToInt()
            val bottom = (result.lastBaseline + sfDescender * caps).roundToInt()
            layout(text.width, (bottom - top).coerceIn(constraints.minHeight, constraints.maxHeight)) {
                text.place(0, -top) // shift only the glyphs
            }
        }
    }

/**
 * Text laid out in the iOS-style line box; it is clipped without a line limit
 * and ellipsized when one is set.
 */
@Composable
private fun IosText(string: AnnotatedString, style: TextStyle, modifier: Modifier, maxLines: Int) {
    val last = remember { LastLayout() }
    val box = modifier.iosLineBox(style, last)
    // Int.MAX_VALUE means no line limit.
    val overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis
    // Remembered so BasicText gets the same callback on each recomposition; it records each layout
    // for the next measure.
    val store = remember(last) { { r: TextLayoutResult -> last.result = r } }
    BasicText(
        text = string,
        modifier = box,
        style = style,
        onTextLayout = store,
        overflow = overflow,
        maxLines = maxLines,
    )
}

@Composable
fun Txt(
    text: String,
    size: TextUnit,
    color: Color = foreground(),
    weight: FontWeight = FontWeight.Normal,
    family: FontFamily = LocalFonts.current.text,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    tracking: TextUnit = TextUnit.Unspecified,
    monospacedDigits: Boolean = false,
) {
    IosText(
        AnnotatedString(text),
        textStyle(size, color, weight, family, align, lineHeight, tracking, monospacedDigits),
        modifier,
        maxLines,
    )
}
