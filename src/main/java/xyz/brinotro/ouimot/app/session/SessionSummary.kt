/*
 * Shows the end-of-session summary: a card with a bouncing seal, the answered and correct counts
 * or a "finished" line, any failure message, and a note about the new-word limit, followed by
 * lists of words introduced and words still missed. SessionSummary looks up the Word objects for
 * the model's introduced and missed entries off the main thread, keyed on the model, and swaps
 * them into state when they arrive. Figure, WordSection and WordRow draw the pieces, and limitText
 * turns the limit into a note. An overlay swallows taps until settledBeforeTaps reports settled.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xyz.brinotro.ouimot.app.prep.LinkButton
import xyz.brinotro.ouimot.app.ui.ActionBar
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.MeaningText
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.RowDivider
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.TightLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.BigNumber
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.NewWordAllowance

/**
 * The "done" button is always in the bar; the "more" link is added only when offersMore is true
 * and the limit is neither examSoon nor paused, so timeBudget, halved or null still allow it.
 */
@Composable
fun SessionSummary(
    model: SessionModel,
    offersMore: Boolean,
    done: () -> Unit,
    more: () -> Unit,
) {
    val app = LocalApp.current
    val reduceMotion = reduceMotion()
    // Both lists start empty, so the word sections stay hidden until the lookup finishes and
    // remain hidden if it yields nothing.
    var introduced by remember { mutableStateOf<List<Word>>(emptyList()) }
    var missed by remember { mutableStateOf<List<Word>>(emptyList()) }
    // Read once per composition and used at the end to decide whether the touch blocker covers the
    // screen.
    val settled = settledBeforeTaps()
    LaunchedEffect(model) {
        // With no services available the effect returns at once and both lists stay empty.
        val content = app.services?.content ?: return@LaunchedEffect
        // Both lookups run in one IO block, and each is wrapped separately, so a failure in one
        // becomes an empty list without losing the other.
        val (a, b) = withContext(Dispatchers.IO) {
            (runCatching { content.words(model.introduced) }.getOrNull().orEmpty()) to
                (runCatching { content.words(model.missed) }.getOrNull().orEmpty())
        }
        introduced = a
        missed = b
    }
    // Starting at 1 means that with reduced motion the seal simply stays at rest size.
    val sealScale = remember { Animatable(1f) }
    // Keyed on Unit, so the bounce plays once when the screen enters composition, not again when
    // the model changes.
    LaunchedEffect(Unit) {
        if (!reduceMotion) {
            // Target and start are both 1, so only the keyframes move it: up to 1.18 at 160 ms,
            // down to 0.94 at 330 ms, back to 1.0 at 520 ms.
            sealScale.animateTo(
                1f,
                keyframes {
                    durationMillis = 520
                    1.0f at 0
                    1.18f at 160
                    0.94f at 330
                    1.0f at 520
                },
            )
        }
    }
    val palette = LocalPalette.current
    Box(Modifier.fillMaxSize()) {
        ActionBar(bar = {
            PrimaryButton("完成", onClick = done)
            if (offersMore && model.newWordLimit != NewWordAllowance.Limit.examSoon &&
                model.newWordLimit != NewWordAllowance.Limit.paused
            ) {
                LinkButton(
                    "再学 5 个新词",
                    onClick = more,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }) { padding ->
            Column(
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Space.page)
                    .padding(top = Space.l, bottom = padding.calculateBottomPadding() + Space.s),
                verticalArrangement = Arrangement.spacedBy(Space.xs),
            ) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Corner.group)).background(palette.surface)
                        .padding(horizontal = Space.page, vertical = Space.s + 11.dp),
                    verticalArrangement = Arrangement.spacedBy(Space.m),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    SfSymbol(
                        "checkmark.seal.fill", // SF Symbol
                        64.sp,
                        color = palette.good,
                        modifier = Modifier.graphicsLayer { scaleX = sealScale.value; scaleY = sealScale.value },
                        weight = FontWeight.Normal,
                    )
                    // With nothing studied, one message replaces the answered and correct figures.
                    // A failure stops the session early; it is said instead of "all done".
                    model.failure?.let { Txt("学习中断了：$it", IosTextStyle.subheadline, palette.bad, align = TextAlign.Center) }
                    // With a failure, the failure line is followed by the counts, because the else
                    // branch still runs; only an empty session without a failure gets the finished
                    // message.
                    if (model.isEmpty && model.failure == null) {
                        Txt("今天的都学完了。明天再来。", IosTextStyle.headline, palette.label)
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Figure(model.answered, "作答", Modifier.weight(1f))
                            // one physical pixel wide divider
                            Box(Modifier.width(with(LocalDensity.current) { 1.toDp() }).height(44.dp).background(palette.separator))
                            Figure(model.correct, "答对", Modifier.weight(1f))
                        }
                    }
                    // limitText returns null for no limit, so the footnote is left out entirely.
                    limitText(model.newWordLimit)?.let {
                        Txt(it, IosTextStyle.footnote, palette.secondary, align = TextAlign.Center)
                    }
                }
                // Each section is drawn only when its list has at least one word.
                if (introduced.isNotEmpty()) WordSection("今天新学的", "sparkles", palette.newWords, introduced) // SF Symbol
                if (missed.isNotEmpty()) WordSection("还不稳的", "exclamationmark.circle", palette.caution, missed) // SF Symbol
            }
        }
        // Drawn last in the Box and sized to it, so it lies over both the scrolling content and
        // the action bar.
        if (!settled) TouchBlocker(Modifier.matchParentSize())
    }
}

/**
 * Merging descendants makes a screen reader announce the number and its label as one item.
 */
@Composable
private fun Figure(value: Int, label: String, modifier: Modifier) {
    val p = LocalPalette.current
    Column(modifier.semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The number is always shown with the unit "次", and the size is passed as a plain float.
        BigNumber(value, unit = "次", size = 34f)
        Txt(label, IosTextStyle.subheadline, p.secondary, weight = FontWeight.Medium)
    }
}

@Composable
private fun WordSection(title: String, icon: String, tint: Color, words: List<Word>) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(top = Space.l)) {
        // The title is inset by the page padding so it lines up with the rows inside the card
        // below.
        TightLabel(title, icon, IosTextStyle.subheadline, Modifier.padding(start = Space.page, bottom = Space.xs), color = tint, weight = FontWeight.SemiBold)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Corner.group)).background(palette.surface)) {
            words.forEachIndexed { i, w ->
                WordRow(w, Modifier.fillMaxWidth().padding(horizontal = Space.page, vertical = 13.dp))
                // A divider follows every row but the last; with three words, dividers follow the
                // rows at index 0 and 1.
                if (i < words.lastIndex) RowDivider(Modifier.padding(end = Space.page), inset = Space.page)
            }
        }
    }
}

/**
 * Only the four listed limits produce a note; any other value, including null, gives no text.
 */
private fun limitText(limit: NewWordAllowance.Limit?): String? = when (limit) {
    NewWordAllowance.Limit.timeBudget -> "今天的复习已经占了大部分时间，所以新词少一些。"
    NewWordAllowance.Limit.halved -> "到期的复习比平时多不少，今天的新词减半。"
    NewWordAllowance.Limit.paused -> "到期的复习堆得很多，今天先不加新词。"
    NewWordAllowance.Limit.examSoon -> "考试就在一周之内，不再加新词。"
    else -> null
}

/**
 * Public, so other screens can reuse the same two-line word layout.
 */
@Composable
fun WordRow(word: Word, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val tint = Style.articleColor(word)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Txt(
            buildAnnotatedString {
                // The article is drawn in its own color with a trailing space, so a word with an
                // article shows the article, a space, then displayFr; without one, displayFr
                // stands alone.
                word.shownArticle?.let { withStyle(SpanStyle(color = tint)) { append("$it ") } }
                append(word.displayFr)
            },
            style = Style.french(IosTextStyle.body), color = p.label,
        )
        // The brief meaning is capped at two lines, so long glosses don't stretch the row.
        Txt(MeaningText.brief(word.zh), IosTextStyle.subheadline, color = p.secondary, maxLines = 2)
    }
}
