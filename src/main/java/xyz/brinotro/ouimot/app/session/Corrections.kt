/*
 * Builds the correction hints for a practice session as Compose views: a word's gender clue, a
 * side-by-side contrast between the word written and the word asked, past mix-ups with other
 * words, and an example sentence whose translation appears on a tap. GenderClueView, ContrastPair
 * and ConfusionNote each wrap their contents in merged semantics, so a screen reader speaks each
 * as one unit. A private Tag capsule is shared by the clue and mix-up views. Letter diffs, notes
 * and short meanings come from WordContrast, and palette colors come from LocalPalette.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import xyz.brinotro.ouimot.app.prep.LinkButton
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.WrappingLabel
import xyz.brinotro.ouimot.content.GenderClue
import xyz.brinotro.ouimot.content.Word

/// A small capsule label on a translucent fill of its own tint.
@Composable
private fun Tag(text: String, tint: Color, opacity: Float, modifier: Modifier = Modifier) {
    // The fill is the text's own tint with its alpha replaced by opacity, so a tag never needs a
    // second color; maxLines 1 keeps the capsule to a single line.
    Txt(
        text,
        style = IosTextStyle.caption,
        color = tint,
        weight = FontWeight.SemiBold,
        modifier = modifier
            .background(tint.copy(alpha = opacity), CircleShape)
            .padding(horizontal = Space.xs, vertical = 2.dp),
        maxLines = 1,
    )
}

/// A word's gender clue as a hint: a tag, the rule with the gender word in
/// its gender color, and the evidence from the word list below it.
@Composable
fun GenderClueView(clue: GenderClue, word: Word) {
    val p = LocalPalette.current
    // When the word has no stored indefinite article, one is derived from its gender: a feminine
    // noun gets "une", and every other gender gets "un".
    val article = word.indefiniteArticle
        ?: if (word.grammaticalGender == Word.Gender.feminine) "une" else "un"
    val withWord = "$article ${word.fr}"

    val body = buildAnnotatedString {
        // Each clue kind gets its own sentence shape, and only the gender word is bold and
        // colored.
        when (clue) {
            is GenderClue.Rule -> {
                append("-${clue.ending.ending} 结尾 → ")
                withStyle(SpanStyle(color = clue.ending.gender.color(p), fontWeight = FontWeight.Bold)) {
                    append(clue.ending.gender.zh)
                }
            }
            is GenderClue.Exception -> {
                append("-${clue.ending.ending} 结尾通常是")
                withStyle(SpanStyle(color = clue.ending.gender.color(p), fontWeight = FontWeight.Bold)) {
                    append(clue.ending.gender.zh)
                }
                // The exception sentence names the ending's usual gender first and then names this
                // word as the exception, so the color marks the rule the word breaks and not the
                // word's own gender.
                append("，${word.fr} 是例外")
            }
            GenderClue.Unpredictable -> {
                append("看词尾猜不出，要记成 ")
                // With no ending to cite, the color comes from the word's own gender and covers
                // the whole article-plus-word phrase, which is what the learner must memorize.
                withStyle(SpanStyle(color = word.grammaticalGender.color(p), fontWeight = FontWeight.Bold)) {
                    append(withWord)
                }
            }
        }
    }

    // The evidence, when there is any to cite: how many nouns with this
    // ending the word list holds, and how many of them fit the rule.
    val evidence: String? = when (clue) {
        is GenderClue.Rule -> clue.ending.let { e ->
            buildString {
                append("词库里 ${e.total} 个 -${e.ending} 名词")
                // If every noun with the ending fits, a short "all of them" phrasing is used.
                // Otherwise the counts and the exceptions are spelled out; with total 10 and fit
                // 8, the line gives 8 and lists up to four exceptions.
                if (e.fit == e.total) {
                    append("全是${e.gender.zh}")
                } else {
                    append("，${e.fit} 个是${e.gender.zh}；例外：${exceptionList(e.otherExceptions)}")
                }
            }
        }
        is GenderClue.Exception -> clue.ending.let { e ->
            val sibling = e.otherExceptions
                .takeIf { it.isNotEmpty() }
                ?.let { "；同样例外的还有 ${exceptionList(it)}" }
                .orEmpty()
            "词库里 ${e.total} 个 -${e.ending} 名词，${e.fit} 个是${e.gender.zh}。" +
                "要单独记：${withWord}$sibling"
        }
        // No evidence line is shown for an unpredictable gender.
        GenderClue.Unpredictable -> null
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Space.xs),
        // Tag, rule and evidence line are read out as one unit.
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
        ) {
            // Baseline alignment puts the tag's text on the first baseline of the body text, even
            // when the body wraps onto several lines.
            Tag("词尾", tint = p.accent, opacity = 0.12f, modifier = Modifier.alignByBaseline())
            Txt(
                body,
                Style.font(IosTextStyle.callout, weight = FontWeight.Medium),
                color = p.label,
                modifier = Modifier.alignByBaseline(),
            )
        }
        // The evidence line is omitted when it is null.
        evidence?.let {
            Txt(it, style = IosTextStyle.footnote, color = p.secondary)
        }
    }
}

/**
 * Only feminine is tested, so any other gender is labeled and colored as masculine.
 */
private val Word.Gender.zh: String get() = if (this == Word.Gender.feminine) "阴性" else "阳性"
private fun Word.Gender.color(p: Palette): Color =
    if (this == Word.Gender.feminine) p.feminine else p.masculine

/// At most four exceptions, joined, with "等" when there are more.
private fun exceptionList(list: List<String>): String =
    list.take(4).joinToString("、") + (if (list.size > 4) " 等" else "")

/// The written word over the asked word, the differing letters in the bad and
/// good colors, each with its part of speech and meaning underneath.
@Composable
fun ContrastPair(written: Word, asked: Word, synonym: Boolean = false) {
    val p = LocalPalette.current
    // The diff is keyed on both word ids, so it is recomputed only when either word changes. A
    // null diff leaves both rows without tinted letters.
    val diff = remember(written.id, asked.id) {
        WordContrast.differingLetters(written.displayFr, asked.displayFr)
    }
    val textMeasurer = rememberTextMeasurer()
    val captionStyle = Style.font(IosTextStyle.caption)
    // The label width is measured from the longer of the two row labels in the caption style. Both
    // rows use this width, so the two words start at the same x position.
    val labelWidth = with(LocalDensity.current) {
        textMeasurer.measure("你写的", captionStyle).size.width.toDp()
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s),
        // The written/asked pair is read out as one unit.
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
    ) {
        // The written word's differing letters are tinted with the bad color, and the asked word's
        // letters with the good color.
        ContrastRow("你写的", written, diff?.first, p.bad, labelWidth, p)
        ContrastRow("要的", asked, diff?.second, p.good, labelWidth, p)
        // A note on how the two words relate, when there is one.
        WordContrast.note(written, asked, diff != null, synonym)?.let {
            // The note is shown only when WordContrast.note returns one.
            Txt(it, style = IosTextStyle.footnote, color = p.secondary)
        }
    }
}

/// One row of the pair: a wrote-this/asked label, the word with the differing
/// letters tinted, and its part of speech and meaning underneath.
@Composable
private fun ContrastRow(
    label: String,
    word: Word,
    marked: Set<Int>?,
    mark: Color,
    labelWidth: Dp,
    p: Palette,
) {
    // The label and the word column align by baseline, so the label sits on the line of the large
    // word rather than at the top of the row.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
        // A fixed label width, so the words of both rows line up.
        Txt(
            label,
            style = IosTextStyle.caption,
            color = p.secondary,
            modifier = Modifier.width(labelWidth).alignByBaseline(),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.alignByBaseline(),
        ) {
            // An empty marked set leaves every letter in its plain color.
            Txt(
                WordContrast.attributed(word, marked.orEmpty(), mark, p.secondary),
                Style.sentence(IosTextStyle.title3),
                color = p.label,
            )
            // The meaning is capped at two lines so a long gloss cannot push the second row far
            // down.
            Txt(
                WordContrast.kindAndMeaning(word),
                style = IosTextStyle.footnote,
                color = p.secondary,
                maxLines = 2,
            )
        }
    }
}

/// Past mix-ups between this word and others, one line each, under a
/// caution-tinted tag.
@Composable
fun ConfusionNote(confusions: List<PastConfusion>) {
    val p = LocalPalette.current
    val serif = LocalFonts.current.serif
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Space.xs),
        // Tag and lines are read out as one unit.
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
    ) {
        Tag("别混", tint = p.caution, opacity = 0.14f, modifier = Modifier.alignByBaseline())
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.xxs),
            modifier = Modifier.alignByBaseline(),
        ) {
            // Each past confusion gets its own line, built by line().
            confusions.forEach { confusion ->
                Txt(
                    line(confusion, serif),
                    Style.font(IosTextStyle.callout),
                    color = p.label,
                )
            }
        }
    }
}

/**
 * The French form is set in the serif face at semibold, followed by a short meaning in full-width
 * parentheses.
 */
private fun AnnotatedString.Builder.appendWord(word: Word, serif: FontFamily) {
    withStyle(SpanStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold)) {
        append(word.displayFr)
    }
    append("（${WordContrast.shortMeaning(word.zh)}）")
}

private fun line(confusion: PastConfusion, serif: FontFamily): AnnotatedString =
    buildAnnotatedString {
        // A count appears only when it is above one: writtenForThis 3 gives " 3 次", and 1 gives
        // nothing. Only the one-way branch uses it.
        val times = if (confusion.writtenForThis > 1) " ${confusion.writtenForThis} 次" else ""
        // The mutual case is tested first, so a pair with both counts above zero never falls to a
        // one-way message. The last branch catches every case where writtenForThis is zero.
        when {
            // Each word has been written for the other.
            confusion.writtenForThis > 0 && confusion.thisWrittenForIt > 0 -> {
                append("和 ")
                appendWord(confusion.word, serif)
                append(" 互相写混过")
            }
            confusion.writtenForThis > 0 -> {
                append("以前写成过 ")
                appendWord(confusion.word, serif)
                append(times)
            }
            else -> {
                append("问 ")
                appendWord(confusion.word, serif)
                append(" 时写成过这个词")
            }
        }
    }

/// The example sentence with the highlighted range in the accent color; the
/// Chinese translation appears after tapping "看中文".
@Composable
fun ExampleSentence(
    word: Word,
    highlight: IntRange?,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    // The reveal state is keyed on the word id, so moving to another word hides the translation
    // again.
    var showTranslation by remember(word.id) { mutableStateOf(false) }
    val sentence = Style.sentence(IosTextStyle.title3)
    val gold = p.accent
    val highlighted = buildAnnotatedString {
        append(word.exampleFr)
        // A range is styled only if it starts at or after 0, ends inside the sentence and is not
        // empty; otherwise the sentence shows unstyled. addStyle's end is exclusive, so 3..7
        // styles the characters from 3 up to 7 with end 8.
        highlight
            ?.takeIf { it.first >= 0 && it.last < word.exampleFr.length && !it.isEmpty() }
            ?.let { addStyle(SpanStyle(color = gold, fontWeight = FontWeight.SemiBold),
                             it.first, it.last + 1) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(Space.xs),
           modifier = modifier.fillMaxWidth()) {
        Txt(
            highlighted,
            sentence.copy(lineHeight = (sentence.lineHeight.value + 3f).sp),
            color = p.label,
        )
        // The translation fades in over 200 ms while the button fades out over 120 ms, so the
        // button is gone before the text fully appears.
        AnimatedContent(
            targetState = showTranslation,
            transitionSpec = {
                fadeIn(tween(200, easing = Style.Motion.easeOut)) togetherWith
                    fadeOut(tween(120))
            },
            label = "translation",
        ) { reveal ->
            if (reveal) {
                WrappingLabel(
                    word.exampleZh,
                    style = IosTextStyle.callout,
                    align = TextAlign.Start,
                    color = p.secondary,
                )
            } else {
                // The box fills the width and aligns its content to the start, keeping the link at
                // the leading edge.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    // The reveal only ever sets the state to true, so the translation stays
                    // visible until the word id changes.
                    LinkButton("看中文", style = IosTextStyle.footnote, weight = FontWeight.SemiBold,
                               onClick = { showTranslation = true })
                }
            }
        }
    }
}
