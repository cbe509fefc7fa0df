/*
 * Compose views that draw a vocabulary entry: the French headword with its article coloured by
 * Style.articleColor, a part-of-speech chip, a memory-hook row, grouped meanings and a full-width
 * label. FrenchWord picks one of two headword renderers. Both headword renderers are given a
 * modifier that replaces their semantics with one spoken string of article plus word. The fitted
 * renderer measures candidate sizes and line splits against the available width before drawing.
 * MeaningText gets its groups and trimming from the MeaningText helpers and builds one annotated
 * line per group.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.content.MemoryHook
import xyz.brinotro.ouimot.content.Word

@Composable
fun FrenchWord(
    word: Word,
    modifier: Modifier = Modifier,
    style: IosTextStyle = IosTextStyle.largeTitle,
    prominent: Boolean = false,
) {
    // A null shownArticle gives no prefix, so the description is displayFr alone; article "la"
    // with "maison" gives "la maison".
    val pre = word.shownArticle?.let { "$it " } ?: ""
    val spoken = pre + word.displayFr
    // clearAndSetSemantics drops the child text semantics, so a screen reader hears this one
    // string instead of the separately styled spans.
    val accessible = modifier.clearAndSetSemantics { contentDescription = spoken }

    if (prominent) {
        // The prominent path ignores style and sizes the word to fit the width; the plain path
        // uses the given style.
        FittedWord(word, accessible)
    } else {
        PlainWord(word, style, accessible)
    }
}

@Composable
private fun PlainWord(word: Word, style: IosTextStyle, modifier: Modifier) {
    val pal = LocalPalette.current
    // Only the article span gets this colour; the word itself is drawn in pal.label through Txt.
    val gender = Style.articleColor(word)
    val text = buildAnnotatedString {
        word.shownArticle?.let {
            withStyle(SpanStyle(color = gender)) { append("$it ") }
        }
        append(word.displayFr)
    }
    Txt(text, Style.french(style), pal.label, modifier, align = TextAlign.Center)
}


/**
 * Base font size in sp for the fitted headword; a rung scale of 0.76 gives 33.44sp.
 */
private const val displaySize = 44f

/**
 * Scales are tried largest first; single words may shrink to 0.55, phrases only to 0.76 before the
 * two-line cut is tried.
 */
private val wordScales = listOf(1.00f, 0.92f, 0.84f, 0.76f, 0.68f, 0.60f, 0.55f)
private val phraseScales = listOf(1.00f, 0.92f, 0.84f, 0.76f)

@Composable
private fun FittedWord(word: Word, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    val pal = LocalPalette.current
    val serif = LocalFonts.current.serif
    val gender = Style.articleColor(word)
    val density = androidx.compose.ui.platform.LocalDensity.current

    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val maxWidth = constraints.maxWidth

        val displayFr = word.displayFr

        // Measuring is repeated only when one of these keys changes.
        val (rung, shrink) = remember(word.id, displayFr, maxWidth, serif, density, gender, pal.label) {
            // A space or an ellipsis makes the text count as a phrase.
            val multiWord = " " in displayFr || "…" in displayFr
            val cut = HeadwordCut.cut(word, measurer, serif)

            // All one-line candidates come before any two-line cut, so the whole text on one line
            // at any listed scale wins over a split.
            val candidates = buildList {
                (if (multiWord) phraseScales else wordScales).forEach { add(Rung(listOf(displayFr), it)) }
                if (cut != null) wordScales.forEach { add(Rung(listOf(cut.first, cut.second), it)) }
            }

            // Unbounded constraints with softWrap off give each line its natural width; for cut
            // text joined by a newline the width is that of the widest line.
            val fit = candidates.firstOrNull { rung ->
                measurer.measure(
                    text = wordText(word, rung, gender),
                    style = wordStyle(serif, pal.label),
                    softWrap = false,
                    constraints = Constraints(),
                    density = density,
                ).size.width <= maxWidth
            }

            // A fitting rung is drawn unchanged, with a shrink of 1.
            if (fit != null) {
                fit to 1f
            } else {
                // If nothing fits, the smallest word scale is used, with the cut when there is
                // one, and then shrunk by the width ratio.
                val mainLines = if (cut != null) listOf(cut.first, cut.second) else listOf(displayFr)
                val smallest = Rung(mainLines, wordScales.last())
                val natural = measurer.measure(
                    text = wordText(word, smallest, gender),
                    style = wordStyle(serif, pal.label),
                    softWrap = false,
                    density = density,
                ).size.width
                // With maxWidth 300 and natural width 400 the shrink is 0.75; below 0.35 the ratio
                // is clamped, so very long text can still be wider than the box.
                smallest to (maxWidth.toFloat() / natural).coerceIn(0.35f, 1f)
            }
        }

        // The drawn scale multiplies rung and shrink: 0.55 × 0.75 = 0.4125, so the word is about
        // 18.2sp.
        BasicText(
            text = wordText(word, Rung(rung.lines, rung.scale * shrink), gender),
            style = wordStyle(serif, pal.label),
            softWrap = false,
        )
    }
}

/**
 * Turning off includeFontPadding drops Android's extra font padding above and below the glyphs.
 */
private fun wordStyle(serif: FontFamily, color: Color) = TextStyle(
    color = color,
    fontFamily = serif,
    textAlign = TextAlign.Center,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private fun wordText(word: Word, rung: Rung, gender: Color): AnnotatedString {
    // The article is 60% of the main size at normal weight, and letter spacing tightens with
    // scale: -0.4sp at scale 1.
    val mainSize = displaySize * rung.scale
    val joined = rung.lines.joinToString("\n")
    return buildAnnotatedString {
        word.shownArticle?.let {
            withStyle(SpanStyle(color = gender, fontSize = (mainSize * 0.6f).sp, fontWeight = FontWeight.Normal)) {
                append("$it ")
            }
        }
        withStyle(SpanStyle(fontSize = mainSize.sp, fontWeight = FontWeight.Medium, letterSpacing = (-0.4f * rung.scale).sp)) {
            append(joined)
        }
    }
}

@Composable
fun WordKind(word: Word, modifier: Modifier = Modifier) {
    // An empty part of speech draws nothing, not even the chip.
    if (word.pos.isEmpty()) return
    val pal = LocalPalette.current
    Txt(
        word.pos,
        IosTextStyle.footnote,
        pal.secondary,
        weight = FontWeight.Medium,
        modifier = modifier
            .background(pal.fill, CircleShape)
            .padding(horizontal = Space.s, vertical = Space.xxs),
    )
}

@Composable
fun HookLine(hook: MemoryHook, modifier: Modifier = Modifier) {
    val pal = LocalPalette.current
    // mergeDescendants makes the label chip and the hook text one accessibility node.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(Space.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // Label chip on a faint accent capsule, baseline-aligned with the hook text.
        Box(
            modifier = Modifier
                .alignByBaseline()
                .background(pal.accent.copy(alpha = 0.12f), CircleShape)
                .padding(horizontal = Space.xs, vertical = 2.dp),
        ) {
            // maxLines = 1 keeps the label chip to a single line.
            Txt(hook.getLabel(), IosTextStyle.caption, pal.accent, FontWeight.SemiBold, maxLines = 1)
        }
        Txt(
            hook.text,
            IosTextStyle.callout,
            pal.label,
            weight = FontWeight.Medium,
            modifier = Modifier.alignByBaseline(),
        )
    }
}

@Composable
fun MeaningText(
    text: String,
    modifier: Modifier = Modifier,
    pos: String = "",
    hidesGender: Boolean = false,
    limit: Int? = null,
    style: IosTextStyle = IosTextStyle.title3,
    weight: FontWeight = FontWeight.Medium,
    alignment: TextAlign = TextAlign.Center,
    prominentTag: Boolean = false,
) {
    val pal = LocalPalette.current
    val font = LocalFonts.current.text
    val all = MeaningText.groups(text, pos, hidesGender)
    // Without a limit every group is shown and elided is false; otherwise trimmed returns the kept
    // groups and whether any were dropped.
    val (groups, elided) = if (limit != null) MeaningText.trimmed(all, limit) else all to false

    val tagStyle = if (prominentTag) IosTextStyle.callout else IosTextStyle.footnote

    // Raise the smaller tag so its centre sits on the sense text's centre
    // rather than on its baseline.
    val tagShift = BaselineShift(((style.size.value - tagStyle.size.value) * 0.705f / 2f) / (tagStyle.size.value * 0.95f))

    // Line height is the style's own plus 4sp.
    val headword = textStyle(style.size, pal.label, weight, font, alignment, (style.lineHeight.value + 4f).sp)

    Column(modifier.semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        groups.forEachIndexed { i, group ->
            val line = buildAnnotatedString {
                group.tag?.let { tag ->
                    val c = if (prominentTag) pal.label.copy(alpha = 0.72f) else MeaningText.tagColor(tag, pal)
                    withStyle(SpanStyle(color = c, fontSize = tagStyle.size, fontWeight = FontWeight.SemiBold, baselineShift = tagShift)) {
                        append("${if (prominentTag) MeaningText.longTag(tag) else tag}  ")
                    }
                }
                // The first group is in the label colour and later groups are in secondary; senses
                // within a group are joined by a middle dot.
                withStyle(SpanStyle(color = if (i == 0) pal.label else pal.secondary)) {
                    append(group.senses.joinToString(" · "))
                }
                // The marker follows only the last shown group and only when trimming removed
                // groups.
                if (elided && i == groups.lastIndex) {
                    withStyle(SpanStyle(color = pal.secondary)) { append(" 等") }
                }
            }
            BasicText(line, modifier = Modifier.fillMaxWidth(), style = headword)
        }
    }
}

@Composable
fun WrappingLabel(
    text: String,
    modifier: Modifier = Modifier,
    style: IosTextStyle = IosTextStyle.title2,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Center,
    color: Color = LocalPalette.current.label,
) {
    // fillMaxWidth gives the text the whole width, so align places it across that width.
    Txt(text, style, color, weight, modifier = modifier.fillMaxWidth(), align = align)
}
