/*
 * Renders a vocabulary word in two ways: as a compact list row and as an example sentence whose
 * Chinese translation stays folded until tapped. Both composables read colours from LocalPalette.
 * WordRow caches its styled text. ExampleSentence rebuilds its styled sentence on each
 * recomposition and keeps the reveal flag in saveable state keyed on the word's id.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.ranges.IntRange
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.WrappingLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.MeaningText
import xyz.brinotro.ouimot.content.Word

/**
 * One row of the word list: the French word, prefixed by its article in the
 * article's colour, and the brief Chinese gloss under it.
 */
@Composable
fun WordRow(word: Word, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val article = Style.articleColor(word)
    // The styled string is rebuilt only when the word id or the article colour changes, not on
    // every recomposition.
    val display = remember(word.id, article) {
        buildAnnotatedString {
            // A null shownArticle leaves just the word, with no prefix or colour span.
            word.shownArticle?.let {
                val span = pushStyle(SpanStyle(color = article))
                // The finally block pops the style even if append throws, so the article colour
                // never spreads to displayFr.
                try {
                    // The trailing space sits inside the coloured span, so "le" plus "chat" shows
                    // as a coloured "le " followed by "chat".
                    append("$it ")
                } finally {
                    pop(span)
                }
            }
            append(word.displayFr)
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Txt(display, style = Style.french(IosTextStyle.body), color = p.label)
        // maxLines caps the gloss at two lines whatever the brief text's length.
        Txt(MeaningText.brief(word.zh), style = IosTextStyle.subheadline, color = p.secondary, maxLines = 2)
    }
}

/**
 * A word's example sentence, with the highlighted range set semi-bold in the
 * accent colour. The Chinese translation is folded behind a tappable "看中文"
 * and revealed on tap; the reveal state is saved per word.
 */
@Composable
fun ExampleSentence(word: Word, highlight: IntRange?, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // Keying on word.id gives each word its own flag, so switching words starts folded, and the
    // flag survives state restoration.
    var revealed by rememberSaveable(word.id) { mutableStateOf(false) }
    val sentence = buildAnnotatedString {
        append(word.exampleFr)
        // IntRange is inclusive but addStyle's end is exclusive, hence last + 1: for example 3..7
        // styles characters 3 through 7. A null range or one outside the sentence leaves the text
        // unstyled.
        if (highlight != null && highlight.first >= 0 && highlight.last < word.exampleFr.length) {
            addStyle(
                SpanStyle(color = p.accent, fontWeight = FontWeight.SemiBold),
                highlight.first, highlight.last + 1,
            )
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Txt(sentence, style = sentenceStyle(IosTextStyle.title3), color = p.label)
        // Both the incoming and outgoing content fade over 200 ms. Only the tap changes the flag,
        // and only to true.
        AnimatedContent(
            targetState = revealed,
            transitionSpec = { fadeIn(tween(200, easing = Style.Motion.easeOut)) togetherWith fadeOut(tween(200, easing = Style.Motion.easeOut)) },
            label = "translation",
        ) { shown ->
            if (shown) {
                WrappingLabel(
                    word.exampleZh, style = IosTextStyle.callout, align = TextAlign.Start,
                    color = p.secondary,
                )
            } else {
                // Plain accent-coloured text acting as a button, without indication.
                val interaction = remember { MutableInteractionSource() }
                Txt(
                    "看中文",
                    style = IosTextStyle.footnote, color = p.accent, weight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable(interactionSource = interaction, indication = null, role = Role.Button) { revealed = true },
                )
            }
        }
    }
}
