/*
 * Draws one vocabulary-set card (match or spell) and sends the user's taps and typing back to the
 * shared SessionModel. Content reads a SetShown snapshot from the model while this card is current
 * and keeps the last one afterwards, so a card leaving the screen still shows its final state.
 * That snapshot drives the haptics, pair sounds, TalkBack announcements, the deck and the bottom
 * actions. Every user action goes through act, which drops input for a card that is no longer
 * current. Spell cards add one text field per member, and focus moves between them through
 * focusedRow and the focus list.
 */
package xyz.brinotro.ouimot.app.session

import android.view.View
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalMedia
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.LocalSpeaker
import xyz.brinotro.ouimot.app.ui.MeaningText
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.RowDivider
import xyz.brinotro.ouimot.app.ui.SensoryFeedback
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Speaker
import xyz.brinotro.ouimot.app.ui.SpeakerButton
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.TightLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.app.ui.textStyle
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.core.trimmingWhitespaces
import xyz.brinotro.ouimot.media.MediaCache
import xyz.brinotro.ouimot.study.CardMaterial
import xyz.brinotro.ouimot.study.SetMember

// MARK: - State

/// Per-card state for the vocabulary-set kinds (match and spell): keeps the last
/// shown snapshot, the deck height and the focused spelling row.
internal class SetCardState(
    val model: SessionModel,
    val card: StudyCard,
    val material: CardMaterial,
) {
    /// Last snapshot, shown while this card is not the current one.
    private var kept: SetShown = SetShown()
    /**
     * Set by onSizeChanged on the deck box and read to pad the match board. It starts at 0, so on
     * the first frame the board's top padding is maxOf(Space.s, 0 - Space.page), which is Space.s.
     */
    var deckHeight by mutableStateOf(0.dp)
    /**
     * Empty when the material has no set, so the rows, the focus list and the counters are all
     * empty too.
     */
    val members: List<SetMember> get() = material.set?.members ?: emptyList()
    val isMatch: Boolean get() = card.kind is StudyCard.Kind.Match

    /**
     * Compares ids, not object identity, so any model card with the same id counts as this one. A
     * null model card means no card is current.
     */
    val isCurrent: Boolean get() {
        val cur = model.card
        return cur != null && cur.id == card.id
    }

    /// Snapshot of the model's current values for this card.
    private val live: SetShown get() = SetShown(
        model.stage,
        model.cardIsMental,
        model.setVerdicts,
        model.setNeedsArticle,
        model.matched,
        model.matchMissed,
        model.pickedWord,
        model.pickedMeaning,
        model.wrongPairs,
        model.lastWrongPair?.word,
        model.lastWrongPair?.meaning,
        model.matchOrder,
        model.remaining,
    )

    /**
     * All user actions pass through here, so a tap on a card that has slid off the current slot
     * cannot change the model's state for another card.
     */
    private fun act(action: () -> Unit) { if (isCurrent) action() }

    /**
     * One requester per member, sized once at construction; index i matches SetField's row i, and
     * getOrNull in the focus effect ignores out-of-range rows.
     */
    val focus = List(material.set?.members?.size ?: 0) { FocusRequester() }
    /**
     * Null means no row should have focus; any change is carried out by the LaunchedEffect keyed
     * on this value.
     */
    var focusedRow by mutableStateOf<Int?>(null)

    @Composable
    fun Content(accents: AccentKeys, modifier: Modifier) {
        val reduceMotion = reduceMotion()
        val talkBack = talkBackOn()
        val speaker = LocalSpeaker.current
        val mediaCache = LocalMedia.current
        val autoplay = rememberAutoplay()
        val view = LocalView.current
        val density = LocalDensity.current
        val current = isCurrent
        // While current, every composition stores the fresh snapshot in kept. Once the model moves
        // on, the card renders that stored state. A card that was never current shows an empty
        // SetShown.
        val shown: SetShown = if (current) live.also { kept = it } else kept
        // Any stage other than asking counts as answered; this shows the answer lines and notes
        // and hides the text fields.
        val answered = shown.stage != SessionModel.Stage.asking

        // Haptics for stage changes, mismatched pairs and each newly matched pair.
        SensoryFeedback(shown.stage) { _, new ->
            when (new) {
                SessionModel.Stage.correct -> Style.Haptic.right
                SessionModel.Stage.wrong -> Style.Haptic.wrong
                SessionModel.Stage.judging -> Style.Haptic.reveal
                else -> null
            }
        }
        // Keyed on the count of wrong pairs, so each mismatched pick gives the wrong haptic.
        SensoryFeedback(Style.Haptic.wrong, shown.wrongPairs)
        // Fires only when matchOrder grows without reaching the member count. With 4 members,
        // pairs 1 to 3 buzz here, and the 4th is left to the stage haptic above.
        SensoryFeedback(Style.Haptic.reveal, shown.matchOrder.size) { old, new ->
            new > old && new < members.size
        }

        PairSounds(shown, speaker, mediaCache, autoplay)
        Announcements(shown, talkBack, view)

        // The first row gets the keyboard when a typed spelling card appears.
        LaunchedEffect(Unit) {
            // Runs once when this composable enters composition. It checks isCurrent live and
            // skips mental cards, which are spelled in the head and need no keyboard.
            if (isCurrent && !isMatch && !model.cardIsMental) focusedRow = 0
        }
        // A one-element array keeps the previous mental flag across recompositions without
        // triggering one; syncMentalFocus gets it together with the new snapshot.
        val prevMental = remember { booleanArrayOf(shown.mental) }
        LaunchedEffect(shown.mental) { syncMentalFocus(prevMental, shown, this@SetCardState) }
        val fm = LocalFocusManager.current
        // Keyed on focusedRow, so setting the same row again does nothing. A null row clears focus
        // through the focus manager, not through a requester.
        LaunchedEffect(focusedRow) {
            val row = focusedRow
            // requestFocus throws if the field isn't attached yet.
            if (row != null) runCatching { focus.getOrNull(row)?.requestFocus() }
            else fm.clearFocus()
        }

        // The outer Box exists so TouchBlocker can lie over the whole card when it is not current.
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(Space.m),
                horizontalAlignment = Alignment.Start,
            ) {
                // weight(1f) gives the deck all the height the actions leave free. The measured
                // pixel height is turned into dp for deckHeight.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = Space.page)
                        .padding(top = Space.xs)
                        .onSizeChanged { deckHeight = with(density) { it.height.toDp() } },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The count passed to DeckCard is capped at two: 5 remaining passes 2, 1
                    // passes 1, 0 passes 0.
                    DeckCard(
                        min(shown.remaining, 2),
                        { 1f },
                        front = {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(Space.m),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Header(shown)
                                if (isMatch) {
                                    // The board sits lower on taller decks: 12% of the deck height
                                    // minus Space.page, and never less than Space.s. A 500dp deck
                                    // gives 60dp minus Space.page.
                                    MatchBoard(
                                        members,
                                        material.set?.meanings ?: emptyList(),
                                        material.set?.extra,
                                        shown,
                                        reduceMotion,
                                        { id -> act { model.pickWord(id) } },
                                        { choice -> act { model.pickMeaning(choice) } },
                                        Modifier.padding(
                                            top = maxOf(Space.s, deckHeight * 0.12f - Space.page),
                                        ),
                                    )
                                } else {
                                    SpellBody(shown, answered, accents)
                                }
                                // Notes appear only after answering and only when the set has at
                                // least one note.
                                if (answered) {
                                    val notes = material.set?.notes
                                    if (notes != null && notes.isNotEmpty()) Notes()
                                }
                            }
                        },
                    )
                }

                Box(
                    modifier = Modifier
                        .padding(horizontal = Space.page)
                        .padding(bottom = Space.s),
                    contentAlignment = Alignment.TopStart,
                ) { Actions(shown, talkBack) }
            }
            // Blocks touches on a card that is not current; act guards the model calls as well.
            if (!current) TouchBlocker(Modifier.matchParentSize())
        }
    }

    // MARK: - Sounds & speech

    /// Speaks the newly matched word when a pair is placed and autoplay is on.
    @Composable
    private fun PairSounds(shown: SetShown, speaker: Speaker, cache: MediaCache?, autoplay: Boolean) {
        // Holds the matchOrder size last handled. It starts at the size present on first
        // composition, so pairs already on the board when the card appears are not treated as new.
        val heard = remember { intArrayOf(shown.matchOrder.size) }
        LaunchedEffect(shown.matchOrder.size) { playPairSoundCue(shown, heard, this@SetCardState, autoplay, speaker, cache) }
    }

    @Composable
    private fun Announcements(shown: SetShown, talkBack: Boolean, view: View) {
        // Same pattern for wrong pairs: starts at the current count and is handed to
        // announceWrongPairs whenever the count changes.
        val lastWrong = remember { intArrayOf(shown.wrongPairs) }
        LaunchedEffect(shown.wrongPairs) { announceWrongPairs(shown, lastWrong, this@SetCardState, talkBack, view) }
        // Spoken feedback only for the current card with TalkBack on. Correct gets a short
        // all-right message; wrong says the answers and the differences are shown on the card.
        LaunchedEffect(shown.stage) {
            if (isCurrent && talkBack) {
                if (shown.stage == SessionModel.Stage.correct) {
                    view.announceForAccessibility("全对")
                }
                if (shown.stage == SessionModel.Stage.wrong) {
                    view.announceForAccessibility("有错，答案和区别在卡片上")
                }
            }
        }
    }

    // MARK: - Parts

    @Composable
    private fun Header(shown: SetShown) {
        val palette = LocalPalette.current
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spell title includes the member count. The label takes weight(1f) so the match
            // counter stays at the trailing edge.
            TightLabel(
                title = if (isMatch) "连线" else "辨析 · ${members.size} 个容易混的词",
                systemImage = if (isMatch) "swap_horiz" else "stacks",
                style = IosTextStyle.footnote,
                modifier = Modifier.weight(1f),
                color = palette.secondary,
                weight = FontWeight.SemiBold,
            )
            if (isMatch) {
                val fonts = LocalFonts.current
                // Shows matched pairs over members, e.g. "3 / 5". Semantics are replaced with a
                // full spoken sentence, and monospaced digits keep the width steady as the count
                // changes.
                Txt(
                    text = "${shown.matchOrder.size} / ${members.size}",
                    style = IosTextStyle.footnote,
                    color = palette.secondary,
                    weight = FontWeight.SemiBold,
                    family = fonts.serif,
                    modifier = Modifier.clearAndSetSemantics {
                        contentDescription = "配好了 ${shown.matchOrder.size} 个，共 ${members.size} 个"
                    },
                    monospacedDigits = true,
                )
            }
        }
    }

    // MARK: - Spell

    @Composable
    private fun SpellBody(shown: SetShown, answered: Boolean, keys: AccentKeys) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Space.m),
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers go only between rows, never before the first one.
            members.forEachIndexed { i, member ->
                if (i > 0) RowDivider(inset = 0.dp)
                SpellRow(i, member, shown, answered, keys)
            }
        }
    }

    /**
     * Null when there are fewer verdicts than rows, e.g. before judging, or for rows left unmarked
     * on a mental card.
     */
    private fun verdict(shown: SetShown, index: Int): SetVerdict? =
        shown.verdicts.getOrNull(index)

    @Composable
    private fun SpellRow(i: Int, member: SetMember, shown: SetShown, answered: Boolean, keys: AccentKeys) {
        val palette = LocalPalette.current
        val word = member.word
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Space.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            MeaningText(
                word.zh,
                pos = word.pos,
                style = IosTextStyle.title3,
                weight = FontWeight.SemiBold,
                alignment = TextAlign.Start,
            )
            NotTheseWords(member.distinctFrom, TextAlign.Start)

            // The field shows only while asking, only for typed cards, and only when the model has
            // a typed slot for this row.
            if (!answered && !shown.mental && i in model.setTyped.indices) {
                SetField(i, keys)
                // needsArticle holds row indices flagged for a missing un/une, so the hint appears
                // under just those rows.
                if (shown.needsArticle.contains(i)) {
                    TightLabel(
                        "名词要带上冠词：un 或 une。补上再提交。",
                        systemImage = "info.circle",
                        style = IosTextStyle.footnote,
                        color = palette.caution,
                    )
                }
            }
            if (answered) AnswerLine(i, member, shown)
        }
    }

    @Composable
    private fun SetField(i: Int, keys: AccentKeys) {
        val palette = LocalPalette.current
        // Falls back to an empty string when the model has no typed slot for this row.
        val text = if (i in model.setTyped.indices) model.setTyped[i] else ""

        val (text0, setText) = rememberFieldValue(text)
        // Lets the write lambda, which is remembered once, read the latest field value instead of
        // the one captured on first composition.
        val textState = rememberUpdatedState(text0)
        // Called by the accent keys: it inserts the letter into the current value, then updates
        // both the local field and the model. It is remembered once, so the identity checks
        // against keys.target hold across recompositions.
        val write: (String) -> Unit = remember {
            { letter ->
                val next = textState.value.inserting(letter)
                setText(next)
                model.typeInSet(i, next.text)
            }
        }
        // On leaving composition, the accent-key target is cleared only if it still points at this
        // field, so a field that took focus since then keeps it.
        DisposableEffect(Unit) {
            onDispose { if (keys.target == write) keys.target = null }
        }
        var focused by remember { mutableStateOf(false) }
        val lineColor by animateColorAsState(
            targetValue = if (focused) palette.accent else palette.separator,
            animationSpec = tween(Style.Motion.millis(0.12)),
            label = "set field line",
        )
        // The last row gets a Done key; every other row gets Next.
        val last = i == members.size - 1
        FrenchInput {
            BasicTextField(
                value = text0,
                onValueChange = { updated -> setText(updated); if (updated.text != text) model.typeInSet(i, updated.text) },
                textStyle = textStyle(
                    24.sp,
                    palette.label,
                    FontWeight.Normal,
                    LocalFonts.current.serif,
                    lineHeight = 29.sp,
                ),
                keyboardOptions = frenchKeyboard(if (last) ImeAction.Done else ImeAction.Next),
                keyboardActions = KeyboardActions(onAny = {
                    // Return moves to the next empty row; with none left, it submits.
                    val empties = model.setTyped.indices.filter {
                        // Rows count as empty after trimming whitespace, and empty rows after this
                        // one are preferred. Typing in row 2 with rows 0 and 3 empty moves to 3;
                        // with only row 0 empty it wraps to 0. With no empty row, Return submits.
                        // If only this row is empty, it stays focused and nothing is submitted.
                        model.setTyped[it].trimmingWhitespaces().isEmpty()
                    }
                    val nextEmpty = empties.firstOrNull { it > i } ?: empties.firstOrNull()
                    if (nextEmpty != null) focusedRow = nextEmpty else act { model.submitSet() }
                }),
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus[i])
                    .onFocusChanged { f ->
                        focused = f.isFocused
                        // Gaining focus makes this field the accent-key target and syncs
                        // focusedRow, so later Return moves start from the right index. Losing
                        // focus releases the target only if it is still this field.
                        if (f.isFocused) { keys.target = write; focusedRow = i }
                        else if (keys.target == write) keys.target = null
                    }
                    .semantics {
                        contentDescription = "第 ${i + 1} 个词，用法语写出来"
                    },
                cursorBrush = SolidColor(palette.accent),
            ) { inner ->
                Column {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = Space.xxs), contentAlignment = Alignment.TopStart) {
                        inner()
                    }
                    // A 2dp underline whose color animates between accent and separator as focus
                    // changes.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2f.dp)
                            .background(lineColor, CircleShape),
                    )
                }
            }
        }
    }

    @Composable
    private fun AnswerLine(i: Int, member: SetMember, shown: SetShown) {
        val palette = LocalPalette.current
        val fonts = LocalFonts.current
        val word = member.word
        val verdict = verdict(shown, i)
        // Without a verdict, a row passes only on a mental card, which matches the rule that
        // unmarked rows count as right. A typed row with no verdict counts as failed.
        val passed = verdict?.passed ?: shown.mental
        // During judging, rows not yet marked show a dimmed icon at 35% opacity and are spoken as
        // unmarked.
        val judging = shown.stage == SessionModel.Stage.judging && verdict == null

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.clearAndSetSemantics {
                    // The spoken summary checks cases in order: judging, then synonym, then
                    // passed, else wrong. A synonym is announced as accepted even though its
                    // verdict may say otherwise.
                    contentDescription =
                        "第 ${i + 1} 个：${word.shownArticle?.let { "$it " } ?: ""}${word.displayFr}，" +
                            when {
                                judging -> "没标，算对"
                                verdict?.synonym != null -> "近义词，算对"
                                passed -> "对"
                                else -> "错"
                            }
                },
                horizontalArrangement = Arrangement.spacedBy(Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Synonym comes before passed, so a synonym row shows the caution swap icon rather
                // than a check.
                SfSymbol(
                    when {
                        verdict?.synonym != null -> "swap_horizontal_circle"
                        passed -> "checkmark.circle.fill"
                        else -> "xmark.circle.fill"
                    },
                    symbolSize(IosTextStyle.body),
                    when {
                        verdict?.synonym != null -> palette.caution
                        passed -> palette.good
                        else -> palette.bad
                    },
                    Modifier.alpha(if (judging) 0.35f else 1f),
                )
                Txt(
                    text = articled(word),
                    Style.font(IosTextStyle.title2, FontWeight.Medium, fonts.serif),
                    color = palette.label,
                )
            }
            // graphicsLayer scales the button to 80% when drawn without changing its layout size,
            // so the row keeps its spacing.
            SpeakerButton(
                member.audio,
                Modifier.graphicsLayer {
                    scaleX = 0.8f
                    scaleY = 0.8f
                },
            )
        }

        val synonym = verdict?.synonym
        val writtenWord = verdict?.writtenWord
        val input = verdict?.input
        // Only the first matching explanation shows: synonym, then another real word, then the
        // struck-through input on a failed row, then a blank answer.
        when {
            synonym != null -> Txt(
                text = "${synonym.displayFr} 也对，但这里要的是 ${word.displayFr}（不算错）",
                style = IosTextStyle.footnote,
                color = palette.secondary,
            )
            writtenWord != null -> Txt(
                text = "写成了另一个词：${writtenWord.displayFr}（${MeaningText.brief(writtenWord.zh, 12)}）",
                style = IosTextStyle.footnote,
                color = palette.secondary,
            )
            // The user's input is shown struck through only when the verdict explicitly failed.
            input != null && verdict?.passed == false -> {
                val built = buildAnnotatedString {
                    append("你写的：")
                    withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                        append(input)
                    }
                }
                Txt(
                    text = built,
                    Style.font(IosTextStyle.footnote),
                    color = palette.secondary,
                )
            }
            verdict?.gaveUp == true -> Txt(
                text = "没写",
                style = IosTextStyle.footnote,
                color = palette.secondary,
            )
        }

        // Mark buttons appear only while judging a mental card, where the user grades their own
        // answers.
        if (shown.stage == SessionModel.Stage.judging && shown.mental) Marks(i, member, verdict)
    }

    @Composable
    private fun Marks(i: Int, member: SetMember, verdict: SetVerdict?) {
        // The gender fault is offered only for words shown with an article, i.e. nouns.
        val options = if (member.word.shownArticle != null) {
            listOf(
                SpellingFault.spelling, SpellingFault.gender, SpellingFault.accents,
                SpellingFault.otherWord, SpellingFault.blank,
            )
        } else {
            listOf(SpellingFault.spelling, SpellingFault.accents, SpellingFault.otherWord, SpellingFault.blank)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
            verticalArrangement = Arrangement.spacedBy(Space.xs),
        ) {
            // The right mark is selected when there is no verdict, or when the verdict passed
            // without a synonym. Tapping it calls markSetWord with a null fault.
            MarkButton("对", "第 ${i + 1} 个词：对", verdict == null || verdict.passed && verdict.synonym == null) { act { model.markSetWord(i, null) } }
            for (fault in options) {
                MarkButton(
                    fault.shortLabel, "第 ${i + 1} 个词：${fault.label}",
                    verdict?.fault == fault,
                ) { act { model.markSetWord(i, fault) } }
            }
            // At most two confusable words are offered as "thought of" marks. Selection compares
            // ids, not objects.
            for (other in member.distinctFrom.take(2)) {
                MarkButton(
                    "想到 ${other.displayFr}", "第 ${i + 1} 个词：想到的是 ${other.displayFr}",
                    verdict?.synonym?.id == other.id,
                ) { act { model.markSetSynonym(i, other) } }
            }
        }
    }

    @Composable
    private fun Notes() {
        val palette = LocalPalette.current
        Column(
            modifier = Modifier.deckWell(Space.m, Style.concentric(Style.deckCorner, Space.page)),
            verticalArrangement = Arrangement.spacedBy(Space.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            TightLabel("区别", systemImage = "lightbulb", style = IosTextStyle.subheadline, weight = FontWeight.SemiBold)
            // One secondary-colored line per note; a set without notes never reaches here, because
            // of the guard in Content.
            for (n in material.set?.notes ?: emptyList()) {
                Txt(n.note, IosTextStyle.subheadline, palette.secondary)
            }
        }
    }

    // MARK: - Actions

    @Composable
    private fun Actions(shown: SetShown, talkBack: Boolean) {
        val palette = LocalPalette.current
        val stack: @Composable (@Composable () -> Unit) -> Unit = { content ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Space.s),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { content() }
        }
        // Bottom controls follow the snapshot's stage, not the model's live stage.
        when (shown.stage) {
            SessionModel.Stage.correct ->
                if (talkBack) {
                    PrimaryButton("继续") { act { model.goOn() } }
                } else {
                    // With TalkBack on, the correct stage gets a plain button instead of the timed
                    // RightAnswerWait. The inner stage check keeps a late callback from calling
                    // goOn after the model has left the correct stage.
                    RightAnswerWait(rightAnswerWait(card.kind)) {
                        // Swallow taps once someone moved on mid-wait.
                        act { if (model.stage == SessionModel.Stage.correct) model.goOn() }
                    }
                }
            SessionModel.Stage.wrong ->
                PrimaryButton("继续") { act { model.goOn() } }
            // The caption notes that unmarked rows count as right, which matches the fallback used
            // in AnswerLine.
            SessionModel.Stage.judging ->
                stack {
                    Txt("没点的算对", IosTextStyle.footnote, palette.secondary)
                    PrimaryButton("确定", onClick = { act { model.confirmSet() } })
                }
            SessionModel.Stage.asking ->
                if (isMatch) {
                    // The instruction fades out over 300ms once the first pair is placed or the
                    // first wrong pair is picked. It stays hidden while either count is non-zero.
                    val hint by animateFloatAsState(
                        targetValue = if (shown.matchOrder.isEmpty() && shown.wrongPairs == 0) 1f else 0f,
                        animationSpec = tween(300, 0, Style.Motion.easeOut),
                        label = "match hint",
                    )
                    Txt(
                        "点一个词，再点它的意思", IosTextStyle.footnote, palette.secondary,
                        modifier = Modifier.fillMaxWidth().alpha(hint), align = TextAlign.Center,
                    )
                } else if (shown.mental) {
                    // Mental cards have no fields, so the button reveals the answers for
                    // self-marking instead of submitting typed text.
                    stack {
                        Txt("在心里拼出每个词，连重音，名词带上 un / une",
                            IosTextStyle.footnote, palette.secondary, align = TextAlign.Center)
                        PrimaryButton("拼好了，看答案") { act { model.reveal() } }
                    }
                } else {
                    // Typed cards submit whatever is in the rows; rows left empty are allowed.
                    stack {
                        Txt("每个词用法语写出来，名词带上 un / une；不会的留空",
                            IosTextStyle.footnote, palette.secondary, align = TextAlign.Center)
                        PrimaryButton("提交") { act { model.submitSet() } }
                    }
                }
        }
    }

}
