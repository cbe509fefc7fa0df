package xyz.brinotro.ouimot.app.ui

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text that renders at Dynamic Type `style`, defaulting to the theme's foreground
 * colour and the active text font.
 */
@Composable
fun Txt(
    text: String,
    style: IosTextStyle,
    color: Color = foreground(),
    weight: FontWeight = style.weight,
    /** Text font family; defaults to the theme's text font. */
    family: FontFamily = LocalFonts.current.text,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
    /** Tracking override; unset keeps the default. */
    tracking: TextUnit = TextUnit.Unspecified,
    monospacedDigits: Boolean = false,
) = Txt(
    text, style.size, color, weight, family, modifier, align,
    style.lineHeight, maxLines, tracking, monospacedDigits,
)

/** Rich text in the given [font]. [color] is the foreground the plain segments inherit;
 * styled spans carry their own. */
@Composable
fun Txt(
    text: AnnotatedString,
    font: TextStyle,
    color: Color = foreground(),
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
) = IosText(
    text,
    font.copy(color = color, textAlign = align),
    modifier,
    maxLines,
)

/** Font size of [style] scaled by 1.193, in sp, for a single-line layout. */
fun singleLine(style: TextStyle): TextUnit = (style.fontSize.value * 1.1930001f).sp

/**
 * Decorative symbol: an SF Symbol name is rendered with its mapped Material glyph, and
 * its semantics are cleared so accessibility services skip it.
 */
@Composable
fun Symbol(
    name: String,
    size: TextUnit,
    color: Color = foreground(),
    filled: Boolean = true,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Medium,
) {
    // An unmapped name falls back to itself instead of being dropped, so the glyph always gets
    // some name. The check below warns on any result that contains a dot, whether it came from the
    // map or not.
    val geometry = SfSymbols.material[name] ?: name
    // An unmapped SF name (dotted) falls through unchanged; log it so the missing
    // mapping shows up in logcat.
    if (geometry.contains('.')) Log.w("SfSymbols", "no Material symbol for SF \"$name\": add it to SfSymbols.material")
    // weight.weight is the numeric FontWeight value, for example 500 for the default Medium. The
    // empty semantics block is added after the caller's modifier, so the glyph stays hidden from
    // accessibility services whatever the caller passes.
    SymbolGlyph(geometry, size, color, filled, weight.weight, modifier.clearAndSetSemantics {})
}
