/*
 * Draws a set card as a matching board, with words in one column and meanings in the other.
 * SetCardView keeps one SetCardState per card id and hands drawing to it. MatchBoard reacts to
 * each new SetShown snapshot: when matchOrder grows, the newest word leans toward its meaning,
 * then moves to a row below the board. When every member has moved, the board fades and folds, and
 * a row for the meaning with no word arrives. A change in wrongPairs shakes and flashes the two
 * wrong tiles. Both tile kinds share the tile modifier, and every row below uses MatchRow.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.ui.Elevation
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.MeaningText
import xyz.brinotro.ouimot.app.ui.SfSymbols
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.SpeakerButton
import xyz.brinotro.ouimot.app.ui.Symbol
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.elevation
import xyz.brinotro.ouimot.app.ui.minimumScaleFactor
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.study.CardMaterial
import xyz.brinotro.ouimot.study.Choice
import xyz.brinotro.ouimot.study.SetMember

/**
 * Set card: a board where words are matched to their meanings.
 */
@Composable
fun SetCardView(
    model: SessionModel,
    card: StudyCard,
    material: CardMaterial,
    accents: AccentKeys,
    modifier: Modifier = Modifier,
) {
    // The state holder lives as long as the card id stays the same.
    val state = remember(card.id) { SetCardState(model, card, material) }
    // Because the holder is remembered only on card.id, recompositions for the same card reuse it
    // even when model or material are new objects; a different id builds a fresh holder.
    state.Content(accents, modifier)
}

/** The word with its article in front, the article in its own color. */
@Composable
internal fun articled(word: Word): AnnotatedString {
    val articleColor = Style.articleColor(word)
    return buildAnnotatedString {
        // With no shown article, only displayFr is appended and no colored span exists; otherwise
        // the article and one space come first in articleColor, so an article "la" gives "la "
        // colored, then the plain word.
        val article = word.shownArticle
        if (article != null) {
            withStyle(SpanStyle(color = articleColor)) { append("$article ") }
        }
        append(word.displayFr)
    }
}

/** A pill toggle: accent-filled when selected, a well otherwise. */
@Composable
internal fun MarkButton(title: String, said: String, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // The interaction source is remembered so the pressed state survives recomposition; with
    // indication set to null, the 0.7 alpha below is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Txt(
        title,
        style = IosTextStyle.footnote,
        color = if (selected) Color.White else palette.label, weight = FontWeight.Medium,
        modifier = Modifier
            .alpha(if (pressed) 0.7f else 1f)
            .clickable(interaction, indication = null, onClick = onClick)
            .semantics {
                // Screen readers hear said instead of the visible title, and selected reports the
                // toggle state.
                contentDescription = said
                this.selected = selected
            }
            .background(if (selected) palette.accentFill else DeckColors.well, CircleShape)
            .padding(horizontal = Space.s, vertical = Space.xs),
        maxLines = 1,
    )
}

/**
 * The when has no else branch, so it must name every SpellingFault case; a new case needs a label
 * here before the file compiles.
 */
internal val SpellingFault.shortLabel: String
    get() = when (this) {
        SpellingFault.gender -> "阴阳"
        SpellingFault.spelling -> "拼写"
        SpellingFault.accents -> "重音"
        SpellingFault.otherWord -> "别的词"
        SpellingFault.blank -> "没想起"
    }

/** The first meaning group as one plain line. */
fun plainMeaning(zh: String): String {
    // An empty group list gives null here, which leads to the zh fallback two lines down.
    val firstGroup = MeaningText.groups(zh).firstOrNull()
    // Only the first group, at most ten senses; anything cut ends with " 等".
    val (shown, overflow) = MeaningText.trimmed(listOfNotNull(firstGroup?.let { MeaningText.Group(null, it.senses) }), 10)
    // Senses are joined with " · ", so senses a and b give "a · b"; when nothing is shown, the raw
    // zh string is returned unchanged.
    val line = shown.firstOrNull()?.senses?.joinToString(" · ") ?: zh
    return if (overflow) "$line 等" else line
}

/** Words on the left, meanings on the right; matched pairs leave the board and settle as rows below. */
@Composable
internal fun MatchBoard(
    members: List<SetMember>,
    meanings: List<Choice>,
    word: Word?,
    shown: SetShown,
    reduced: Boolean,
    pickWord: (String) -> Unit,
    pickMeaning: (Choice) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Jobs started from this scope outlive a restart of the LaunchedEffect that started them, so a
    // quick second match does not cancel the first pair's move or the board's fold.
    val scope = rememberCoroutineScope()
    val shakes = remember { mutableStateMapOf<String, Int>() }      // tile key → shake count
    val flashing = remember { mutableStateOf(setOf<String>()) }      // tile keys flashing a wrong pair
    val merging = remember { mutableStateOf(setOf<String>()) }       // word ids leaning toward their meaning
    // Word ids whose pair has left the board, in match order.
    val listed = remember { mutableStateOf(shown.matchOrder) }
    // A board that is already finished starts folded, faded and with the extra row shown.
    val settled = remember { shown.stage != SessionModel.Stage.asking && shown.matchOrder.size == members.size }
    val boardFolded = remember { mutableStateOf(settled) }
    val boardFaded = remember { mutableStateOf(settled) }
    val extraShown = remember { mutableStateOf(settled) }

    // Last seen values, so the effects react only to new matches and new wrong pairs.
    val lastOrder = remember { arrayOf(shown.matchOrder) }
    val lastWrong = remember { intArrayOf(shown.wrongPairs) }
    // The effect also runs on first composition, and because lastOrder starts equal to matchOrder,
    // matches that are already listed do not replay their animation.
    LaunchedEffect(shown.matchOrder) {
        val previous = lastOrder[0]
        val order = shown.matchOrder
        lastOrder[0] = order
        // Only growth counts: going from two matched ids to three picks the third as the new id,
        // while an equal or shorter order does nothing.
        if (order.size <= previous.size) return@LaunchedEffect
        val id = order.last()
        merging.value = merging.value + id
        scope.launch {
            // The 200 ms pause lets the lean toward the meaning show before the pair leaves;
            // reduced motion skips it.
            if (!reduced) delay(200)
            listed.value = listed.value + id
            merging.value = merging.value - id
            // Once every pair has left, the board fades and folds away and the extra row arrives.
            if (listed.value.size < members.size) return@launch
            // After the last pair is listed, the finished board stays visible for 1.7 s before it
            // fades.
            delay(1700)
            boardFaded.value = true
            // The 220 ms wait outlasts the 180 ms fade tween, so the board is already invisible
            // when it starts to shrink.
            if (!reduced) delay(220)
            boardFolded.value = true
            extraShown.value = true
        }
    }
    LaunchedEffect(shown.wrongPairs) {
        // The first run sees the starting count and returns, so no shake plays for wrong pairs
        // made before this board appeared.
        if (shown.wrongPairs == lastWrong[0]) return@LaunchedEffect
        lastWrong[0] = shown.wrongPairs
        // Both halves of the wrong pair must be known; otherwise the count is still recorded but
        // nothing shakes or flashes.
        val word = shown.wrongWord ?: return@LaunchedEffect
        val meaning = shown.wrongMeaning ?: return@LaunchedEffect
        // The "w-" and "m-" prefixes keep word tiles and meaning tiles apart in the shared shakes
        // map and flashing set.
        val keys = setOf("w-$word", "m-$meaning")
        // Each wrong pick raises the tile's shake count by one, so a tile that is wrong twice gets
        // a changed value and shakes again.
        for (key in keys) shakes[key] = (shakes[key] ?: 0) + 1
        flashing.value = keys
        // Each flash is cleared 700 ms after its wrong pair, unless a newer flash has replaced it.
        scope.launch { delay(700); if (flashing.value === keys) flashing.value = emptySet() }
    }

    // One shared animation spec for the tiles' away progress, with reduced passed along with the
    // spring.
    val breath = Style.Motion.or(Style.Motion.spring<Float>(0.42, 0.16), reduced)
    val fade = animateFloatAsState(
        if (boardFaded.value) 0f else 1f,
        tween(180, easing = Style.Motion.easeOut), label = "board",
    )
    // The lambda reads listed.value each time it is called, so tiles recompose when a pair moves
    // into the rows.
    val isListed = remember { { id: String -> id in listed.value } }

    Column(modifier.fillMaxWidth()) {
        AnimatedVisibility(
            visible = !boardFolded.value,
            enter = EnterTransition.None,
            exit = shrinkVertically(
                if (reduced) tween(200, easing = Style.Motion.easeInOut)
                else Style.Motion.spring(0.42, 0.16),
            ),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = Space.l).alpha(fade.value),
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    for (member in members) {
                        val id = member.word.id
                        // Away goes from 0 to 1 once the word is listed; the tile reads it through
                        // a lambda inside graphicsLayer, so each frame only updates the layer.
                        val away = animateFloatAsState(if (isListed(id)) 1f else 0f, breath, label = "word away")
                        WordTile(
                            member.word, missed = id in shown.missed, picked = shown.pickedWord == id,
                            flashing = "w-$id" in flashing.value, merging = id in merging.value,
                            shakes = shakes["w-$id"] ?: 0, reduced = reduced,
                            gone = isListed(id), away = { away.value },
                            onClick = { pickWord(id) },
                        )
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    for (meaning in meanings) {
                        val id = meaning.wordId
                        // Only the correct meaning leaves with its word; the meaning whose
                        // isCorrect is false never goes or merges and stays until the whole board
                        // folds.
                        val gone = meaning.isCorrect && isListed(id)
                        val away = animateFloatAsState(if (gone) 1f else 0f, breath, label = "meaning away")
                        MeaningTile(
                            meaning, picked = shown.pickedMeaning == id,
                            flashing = "m-$id" in flashing.value, merging = meaning.isCorrect && id in merging.value,
                            shakes = shakes["m-$id"] ?: 0, reduced = reduced,
                            gone = gone, away = { away.value },
                            onClick = { pickMeaning(meaning) },
                        )
                    }
                }
            }
        }

        // Matched pairs as rows, in match order; the extra meaning comes last.
        if (listed.value.isNotEmpty()) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                for (id in listed.value) {
                    // Ids with no matching member are skipped rather than drawn.
                    val member = members.firstOrNull { it.word.id == id } ?: continue
                    // Keying by id ties each row's entrance state to its word, so rows already
                    // shown do not replay their arrival when another is appended.
                    key(id) {
                        Arriving(reduced = reduced, rise = 10.dp) { PairRow(member, missed = id in shown.missed) }
                    }
                }
                // The first meaning that is not correct is the extra; it is shown only after the
                // fold, only when a word is given, and only when such a meaning exists.
                val extra = meanings.firstOrNull { !it.isCorrect }
                if (extraShown.value && word != null && extra != null) {
                    Arriving(reduced = reduced, rise = 6.dp) { ExtraRow(word, extra) }
                }
            }
        }
    }
}

/** Shows its content once with a fade and a small rise; only a fade under reduced motion. */
@Composable
private fun Arriving(reduced: Boolean, rise: Dp, content: @Composable () -> Unit) {
    // Starting at false with target true makes the enter transition play once, on first
    // composition only.
    val entered = remember { MutableTransitionState(false).apply { targetState = true } }
    // slideInVertically takes its start offset in pixels, so the rise is converted with the
    // current density; the positive offset starts the content below and it rises into place.
    val riseEnter = with(LocalDensity.current) { rise.roundToPx() }
    AnimatedVisibility(
        visibleState = entered,
        enter = if (reduced) fadeIn() else fadeIn(tween(300)) +
            slideInVertically(Style.Motion.spring(0.42, 0.16)) { riseEnter },
    ) { content() }
}

@Composable
private fun Modifier.tile(
    kind: TileKind, picked: Boolean, flashing: Boolean, merging: Boolean, pressed: Boolean,
): Modifier {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(Style.innerCorner)
    // Ring color: good while merging, bad while flashing, accent when picked.
    val ring = animateColorAsState(
        when {
            merging -> palette.good
            flashing -> palette.bad
            picked -> palette.accent
            else -> Color.Transparent
        },
        tween(if (flashing || merging) 120 else 300, easing = Style.Motion.easeOut), label = "tile ring",
    )
    // Shrinks a little while pressed; a picked piece grows a little.
    val press = animateFloatAsState(
        when {
            pressed -> 0.97f
            picked && kind == TileKind.piece -> 1.03f
            else -> 1f
        },
        Style.Motion.spring(0.25, 0.3),
        label = "tile scale",
    )
    // Scaling in graphicsLayer changes only the drawing, so pressing or picking never moves
    // neighboring tiles.
    val base = this.graphicsLayer { scaleX = press.value; scaleY = press.value }
    // Merge and flash tints replace the resting surface entirely, so a piece loses its elevation
    // while either one shows.
    val surfaced = when {
        merging -> base.background(palette.good.copy(alpha = 0.18f), shape)
        flashing -> base.background(palette.bad.copy(alpha = 0.16f), shape)
        // Pieces are raised; a picked piece floats in light mode.
        kind == TileKind.piece -> base
            .elevation(
                if (picked && !palette.isDark) Elevation.floating else Elevation.raised,
                shape, DeckColors.piece,
            )
        // Places sit in a well, with an accent wash when picked.
        else -> base.background(if (picked) palette.accent.copy(alpha = 0.1f) else DeckColors.well, shape)
    }
    // The 2 dp border is always drawn, transparent when idle, so the tile's size stays the same
    // when a ring appears.
    return surfaced.border(2.dp, ring.value, shape)
}

@Composable
private fun WordTile(
    word: Word, missed: Boolean, picked: Boolean, flashing: Boolean, merging: Boolean,
    shakes: Int, reduced: Boolean,
    gone: Boolean, away: () -> Float, onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val fonts = LocalFonts.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Leans toward its meaning while the pair merges.
    val heart = animateDpAsState(if (merging && !reduced) 10.dp else 0.dp, Style.Motion.spring(0.22, 0.3), label = "lean")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // At t equal to 1 the tile is drawn at 0.9 scale with alpha 0; under reduced
                // motion the scale stays at 1 and only the fade remains.
                val t = away(); scaleX = if (reduced) 1f else 1f - 0.10f * t; scaleY = scaleX; alpha = 1f - t
            }
            .offset(x = heart.value)
            .shake(shakes, reduced)
            .semantics {
                // The spoken description adds a marker after the word when the pair was matched
                // wrong before.
                this.contentDescription = word.displayFr + if (missed) "，配错过" else ""
                selected = picked
            }
            .clickable(interaction, enabled = !gone && !merging, indication = null, onClick = onClick)
            .tile(TileKind.piece, picked, flashing, merging, pressed)
            .heightIn(min = 72.dp),
        contentAlignment = Alignment.Center,
    ) {
        Txt(
            articled(word),
            Style.font(IosTextStyle.title2, FontWeight.Medium, fonts.serif, false),
            color = palette.label,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = Space.xs).minimumScaleFactor(0.55f),
        )
        // A small bad-colored dot marks a word that was matched wrong before.
        if (missed) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(9.dp)
                    .size(7.dp)
                    .background(palette.bad, CircleShape),
            )
        }
    }
}

@Composable
private fun MeaningTile(
    choice: Choice, picked: Boolean, flashing: Boolean, merging: Boolean,
    shakes: Int, reduced: Boolean,
    gone: Boolean, away: () -> Float, onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Leans back toward its word while the pair merges.
    val heart = animateDpAsState(if (merging && !reduced) (-10).dp else 0.dp, Style.Motion.spring(0.22, 0.3), label = "lean")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                val t = away(); scaleX = if (reduced) 1f else 1f - 0.10f * t; scaleY = scaleX; alpha = 1f - t
            }
            .offset(x = heart.value)
            .shake(shakes, reduced)
            .semantics { selected = picked }
            .clickable(interaction, enabled = !gone && !merging, indication = null, onClick = onClick)
            .tile(TileKind.place, picked, flashing, merging, pressed)
            .heightIn(min = 72.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first meaning group fits on the tile, within two lines.
        Txt(
            plainMeaning(choice.meaning),
            style = IosTextStyle.body, color = palette.label, weight = FontWeight.SemiBold,
            align = TextAlign.Center, maxLines = 2,
            modifier = Modifier.padding(horizontal = Space.xs),
        )
    }
}

/** A matched pair: the word with its article, its meaning, a check or a cross, and its audio. */
@Composable
private fun PairRow(member: SetMember, missed: Boolean) {
    val palette = LocalPalette.current
    val word = member.word
    // The spoken line gives word, meaning and result in one string, since MatchRow merges the row
    // for accessibility.
    val said = word.displayFr + "：" + plainMeaning(word.zh) + "，" + (if (missed) "配错过" else "对")
    MatchRow(
        icon = if (missed) "xmark.circle.fill" else "checkmark.circle.fill",
        filled = true,
        tint = if (missed) palette.bad else palette.good,
        audio = member.audio, said = said,
        word = {
            val fonts = LocalFonts.current
            Txt(articled(word), Style.font(IosTextStyle.title3, FontWeight.SemiBold, fonts.serif, false), color = palette.label, maxLines = 1)
        },
        meaning = AnnotatedString(plainMeaning(word.zh)),
    )
}

/** The meaning that had no word on the board, shown muted under the given word. */
@Composable
private fun ExtraRow(word: Word, choice: Choice) {
    val palette = LocalPalette.current
    // The extra row names both the spare meaning and the word it is shown under.
    val said = "多出来的意思：" + plainMeaning(choice.meaning) + "，是 " + word.displayFr
    val meaning = buildAnnotatedString {
        append(plainMeaning(choice.meaning))
        withStyle(SpanStyle(fontSize = IosTextStyle.caption.size, fontWeight = FontWeight.SemiBold)) {
            // The caption-sized tag follows an ideographic space so it stays visually apart from
            // the meaning.
            append("　多出来的意思")
        }
    }
    MatchRow(
        icon = "add_circle", filled = false, tint = palette.secondary,
        audio = null, said = said, muted = true,
        word = {
            val fonts = LocalFonts.current
            Txt(articled(word), Style.font(IosTextStyle.title3, FontWeight.Medium, fonts.serif, false), color = palette.label, maxLines = 1)
        },
        meaning = meaning,
    )
}

/** One row below the board: icon, word, meaning, and a smaller speaker when there is audio. */
@Composable
private fun MatchRow(
    icon: String, filled: Boolean, tint: Color, audio: MediaFile?, said: String,
    muted: Boolean = false,
    word: @Composable () -> Unit, meaning: AnnotatedString,
) {
    val palette = LocalPalette.current
    Row(
        Modifier.fillMaxWidth()
            .background(if (muted) DeckColors.well else tint.copy(alpha = 0.08f), RoundedCornerShape(Style.innerCorner))
            .padding(horizontal = Space.s, vertical = Space.xs)
            .semantics(mergeDescendants = true) { contentDescription = said },
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(
            SfSymbols.resolve(icon).first, symbolSize(IosTextStyle.title3),
            tint, filled,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            word()
            Txt(meaning, Style.font(IosTextStyle.subheadline), color = palette.secondary)
        }
        // The speaker is scaled to 0.8 only when drawn; its layout slot keeps full size.
        if (audio != null) SpeakerButton(audio, Modifier.graphicsLayer { scaleX = 0.8f; scaleY = 0.8f })
        else Spacer(Modifier.size(0.dp))
    }
}
