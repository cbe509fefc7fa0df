/*
 * A Compose screen for one word. It loads the word's page off the main thread, then draws a
 * picture, the French title with a speaker button, the meaning, and a run of cards that appear
 * only when they have content. A top bar takes over the title once the in-page title scrolls under
 * it; the title's measured window position drives its fade, the bar title and the bar edge. Note
 * saves and writing toggles go through saveNote and setWriting, which record events in the store
 * on the IO dispatcher. storedNote and writingKey fix the stored note form and the settings key
 * those functions share.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Card
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosSwitch
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.cardButton
import xyz.brinotro.ouimot.app.ui.CardFooter
import xyz.brinotro.ouimot.app.ui.CardHeader
import xyz.brinotro.ouimot.app.ui.CardRow
import xyz.brinotro.ouimot.app.ui.RowDivider
import xyz.brinotro.ouimot.app.ui.FrenchWord
import xyz.brinotro.ouimot.app.ui.HookLine
import xyz.brinotro.ouimot.app.ui.MeaningText
import xyz.brinotro.ouimot.app.ui.TintedButton
import xyz.brinotro.ouimot.app.ui.hairline
import xyz.brinotro.ouimot.app.ui.SpeakerButton
import xyz.brinotro.ouimot.app.ui.WordPicture
import xyz.brinotro.ouimot.app.ui.tabBarClearance
import xyz.brinotro.ouimot.app.ui.textStyle
import xyz.brinotro.ouimot.content.Illustration
import xyz.brinotro.ouimot.content.MemoryHook
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.content.WordFamily
import xyz.brinotro.ouimot.core.CardState
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.core.WordState
import xyz.brinotro.ouimot.core.trimmingWhitespacesAndNewlines
import xyz.brinotro.ouimot.store.UUIDv7

/**
 * Draws nothing and returns when app.services is null. Otherwise only the bar is shown until the
 * page loads, and then the content scrolls and follows the keyboard inset.
 */
@Composable
internal fun WordDetailView(id: String) {
    val app = LocalApp.current
    val services = app.services ?: return
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    val page = remember { mutableStateOf<WordPage?>(null) }
    // A null note means the draft was never seeded. It is saveable, so after recreation the
    // restored draft is kept and the reload below does not overwrite it.
    val note = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the note's last stored form, which is compared with the draft to decide whether the
    // save button shows. It is not saveable and is refilled on each load.
    val savedNote = remember { mutableStateOf("") }
    val writes = remember { mutableStateOf(false) }
    // Serialises writing-switch writes, so each setWriting finishes its read, compare and record
    // before the next one reads.
    val writingMutex = remember { Mutex() }
    // Survives recreation and is replaced only after a report is sent, so reopening the sheet
    // before sending reuses the same report id.
    val feedbackKey = rememberSaveable { mutableStateOf(UUIDv7.make()) }
    val showingFeedback = rememberSaveable { mutableStateOf(false) }
    // Filled in by onGloballyPositioned on the title. A height of 0 means the title has not been
    // measured yet, and every derived value below treats that as "not scrolled".
    val titleTop = remember { mutableFloatStateOf(0f) }
    val titleHeight = remember { mutableFloatStateOf(0f) }

    // Keyed by id, so the page reloads when the id changes. A null load changes no state and the
    // content stays blank. A page marked lookedUp makes the app refresh its data.
    LaunchedEffect(id) {
        withContext(Dispatchers.IO) { services.loadWordPage(id) }?.let { loaded ->
            page.value = loaded
            savedNote.value = loaded.savedNote
            if (note.value == null) note.value = loaded.savedNote
            writes.value = loaded.writes
            if (loaded.lookedUp) app.dataChanged()
        }
    }

    val density = LocalDensity.current
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Window y below which the title counts as pushed under the bar.
    val clearline = with(density) { (BarHeight + topInset - Space.xs).toPx() }
    val title = titleTop.floatValue
    val height = titleHeight.floatValue
    // The title counts as pushed once its bottom edge reaches the clearline. With a clearline of
    // 300px, a title top of 250 and a height of 40, the bottom sits at 290, which is within the
    // line, so pushed is true.
    val pushed = height > 0f && title + height <= clearline
    // Fades the title as it passes under the bar. With clearline 300 and height 40, a top of 280
    // gives (320 - 300) / 40 = 0.5, and a top of 250 gives a negative value clamped to 0. Before
    // measurement the title stays fully opaque.
    val progress = if (height <= 0f) 1f else ((title + height - clearline) / height).coerceIn(0f, 1f)
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(
        Modifier
            .fillMaxSize()
            .background(palette.page)
    ) {
        page.value?.let { actual ->
            val word = actual.word
            Column(
                Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
            ) {
                Picture(word, actual.illustration)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Space.page)
                        .padding(bottom = Space.xl + bottomInset + tabBarClearance()),
                    verticalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    // raisedBy pulls this block up by Space.xl over the picture's bottom gradient,
                    // without leaving the same gap below it.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Space.xs)
                            .raisedBy(Space.xl)
                            .padding(bottom = Space.s),
                        verticalArrangement = Arrangement.spacedBy(Space.s),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            FrenchWord(
                                word,
                                modifier = Modifier
                                    .alpha(progress)
                                    .onGloballyPositioned { coordinates ->
                                        titleTop.floatValue = coordinates.positionInWindow().y
                                        titleHeight.floatValue = coordinates.size.height.toFloat()
                                    }
                                    .padding(horizontal = 52.dp),
                            )
                            SpeakerButton(actual.audio, modifier = Modifier.align(Alignment.CenterEnd))
                        }
                        MeaningText(word.zh, modifier = Modifier.padding(top = Space.xxs), pos = word.pos)
                    }

                    if (word.exampleFr.isNotEmpty()) ExampleCard(word, actual.illustration)
                    actual.state?.let { ProgressCard(it, actual.today) }
                    if (word.mnemonic.isNotEmpty() || actual.hook != null) HookCard(word, actual.hook)
                    // A null draft is compared as "", so an untouched note never shows the button.
                    // The draft is raw while savedNote is trimmed: with "abc" saved, a draft of
                    // "abc " still counts as changed.
                    NoteCard(
                        note = note.value.orEmpty(),
                        onNote = { note.value = it },
                        changed = (note.value ?: "") != savedNote.value,
                    ) {
                        // The text is captured at click time, so edits made while the save is
                        // running are not saved. The check on note.value == text below then leaves
                        // those newer edits in place.
                        val text = note.value.orEmpty()
                        scope.launch {
                            if (saveNote(app, id, text)) {
                                // Updated only after the store write succeeds; on failure the save
                                // button stays visible. The saved value uses the stored form, and
                                // an unedited draft is replaced by it.
                                val stored = storedNote(text)
                                savedNote.value = stored
                                if (note.value == text) note.value = stored
                            }
                        }
                    }
                    actual.family?.let { FamilyCard(it) }
                    // The spelling switch is offered only for words that are not core.
                    if (!word.isCore) {
                        Row(
                            cardSurface(Modifier.fillMaxWidth()).padding(Space.m),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Txt(
                                "这个词也练拼写",
                                style = IosTextStyle.body,
                                color = palette.label,
                                modifier = Modifier.weight(1f),
                            )
                            // The switch state changes at once. setWriting's outcome is never read
                            // back into writes.
                            IosSwitch(writes.value) { value ->
                                writes.value = value
                                // Toggles are written one at a time.
                                scope.launch { writingMutex.withLock { setWriting(app, id, value) } }
                            }
                        }
                    }
                    // Opens the feedback sheet, which is declared after the bar so that it draws
                    // above everything.
                    Report { showingFeedback.value = true }
                }
            }
        }

        // Hard edge once the title has scrolled up to the bar.
        val edge = with(density) {
            // The edge stays soft while the title's top is more than Space.xl below the bar's
            // bottom, or while the title is unmeasured. It turns hard Space.xl before that point,
            // which is earlier than the title is pushed.
            if (title > topInset.toPx() + BarHeight.toPx() + Space.xl.toPx() || height <= 0f) ScrollEdge.soft
            else ScrollEdge.hard
        }
        // The bar title reads from page.value, so it is empty until the page loads. Whether it
        // shows is decided by pushed alone.
        PushedBar(titleShown = pushed, scrolled = true, edgeStyle = edge) {
            Txt(
                AnnotatedString(page.value?.word?.displayFr.orEmpty()),
                style = Style.font(IosTextStyle.headline, FontWeight.SemiBold, LocalFonts.current.serif),
                color = palette.label,
                maxLines = 1,
            )
        }

        // The sheet is composed only once a page exists, because the feedback form needs the word.
        page.value?.let { actual ->
            Sheet(showingFeedback.value, onDismiss = { showingFeedback.value = false }) {
                FeedbackView(
                    word = actual.word,
                    reportId = feedbackKey.value,
                    scope = scope,
                    onSent = { feedbackKey.value = UUIDv7.make() },
                    onClose = { showingFeedback.value = false },
                )
            }
        }
    }
}

@Composable
private fun cardSurface(modifier: Modifier): Modifier {
    val shape = RoundedCornerShape(Corner.card)
    return modifier.fillMaxWidth().background(LocalPalette.current.surface, shape).hairline(shape)
}

// Draws the content shifted up by the given amount and reports a height shrunk by the same amount.
private fun Modifier.raisedBy(raiseBy: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    val raised = raiseBy.roundToPx()
    // The height is clamped at zero, so a raise taller than the content reports no height. For
    // content 120px tall and a raise of 48px, the reported height is 72 and the content is placed
    // at y = -48.
    layout(placeable.width, (placeable.height - raised).coerceAtLeast(0)) {
        placeable.place(0, -raised)
    }
}

@Composable
private fun Picture(word: Word, illustration: Illustration?) {
    val palette = LocalPalette.current
    Box(Modifier.fillMaxWidth()) {
        WordPicture(
            file = illustration?.file,
            description = illustration?.altZh ?: word.zh,
            corner = 0.dp,
            placeholder = word.displayFr,
        )
        Box(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            palette.page.copy(alpha = if (palette.isDark) 0.60f else 0.20f),
                            palette.page.copy(alpha = 0.00f),
                        ),
                    ),
                ),
        )
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        0.00f to palette.page.copy(alpha = 0.00f),
                        0.50f to palette.page.copy(alpha = 0.70f),
                        1.00f to palette.page,
                    ),
                ),
        )
    }
}

@Composable
private fun ExampleCard(word: Word, illustration: Illustration?) = Card {
    VStack(spacing = Space.s) {
        CardHeader("例句", systemImage = "text.quote")
        ExampleSentence(word, highlight = illustration?.highlight)
    }
}

@Composable
private fun ProgressCard(state: WordState, today: Int) {
    val palette = LocalPalette.current
    Card {
        VStack(spacing = Space.s) {
            CardHeader("我的进度", systemImage = "chart.line.uptrend.xyaxis")
            if (state.tracks.isEmpty()) Txt("还没开始学。", style = IosTextStyle.body, color = palette.secondary)
            for (track in listOf(Track.recognition, Track.writing, Track.cloze)) {
                val card = state.card(track) ?: continue
                // Merging the descendants lets accessibility read the badge and the summary as one
                // item.
                Row(Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .background(Style.newWords.copy(alpha = 0.13f), RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Txt(title(track), style = IosTextStyle.subheadline, color = Style.newWords, weight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(Space.s))
                    Txt(
                        summary(card, today),
                        style = IosTextStyle.subheadline,
                        color = palette.secondary,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Gives each track a one-character badge. The when has no else branch, so adding a Track value
 * requires a new case here.
 */
private fun title(track: Track): String = when (track) {
    Track.recognition -> "认"
    Track.writing -> "写"
    Track.cloze -> "填"
    Track.speaking -> "说"
}

/**
 * A dueDay of 0 means unscheduled and is checked before the gap. With today at 100: due 100 or 98
 * gives "today", because overdue cards also read as today; 101 gives "tomorrow"; 105 gives "5
 * 天后复习". The attempt count is always shown.
 */
private fun summary(card: CardState, today: Int): String {
    val gap = card.dueDay - today
    val due = when {
        card.dueDay == 0 -> "未排期"
        gap <= 0 -> "今天复习"
        gap == 1 -> "明天复习"
        else -> "$gap 天后复习"
    }
    return "答过 ${card.attempts} 次 · $due"
}

@Composable
private fun HookCard(word: Word, hook: MemoryHook?) = Card {
    VStack(spacing = Space.s) {
        CardHeader("助记", systemImage = "lightbulb.fill")
        hook?.let { HookLine(it) }
        if (hook != null && word.mnemonic.isNotEmpty()) RowDivider(inset = 0.dp)
        if (word.mnemonic.isNotEmpty()) Txt(word.mnemonic, style = IosTextStyle.callout, color = LocalPalette.current.label)
    }
}

@Composable
private fun NoteCard(note: String, onNote: (String) -> Unit, changed: Boolean, onSave: () -> Unit) = Card {
    val palette = LocalPalette.current
    VStack(spacing = Space.s) {
        CardHeader("我的笔记", systemImage = "square.and.pencil")
        BasicTextField(
            value = note,
            onValueChange = onNote,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle(
                IosTextStyle.body.size,
                palette.label,
                FontWeight.Normal,
                LocalFonts.current.text,
                lineHeight = IosTextStyle.body.lineHeight,
            ),
            maxLines = 6,
            minLines = 2,
            cursorBrush = SolidColor(palette.accent),
            decorationBox = { field ->
                Box(contentAlignment = Alignment.TopStart) {
                    if (note.isEmpty()) Txt("写下你自己的记法", style = IosTextStyle.body, color = palette.tertiary)
                    field()
                }
            },
        )
        AnimatedVisibility(
            visible = changed,
            enter = fadeIn(tween(200)) + scaleIn(initialScale = 0.95f),
            exit = fadeOut(tween(150)) + scaleOut(targetScale = 0.95f),
        ) {
            TintedButton("保存", tint = palette.system.indigo, onClick = onSave)
        }
    }
}

@Composable
private fun FamilyCard(family: WordFamily) = Card {
    val palette = LocalPalette.current
    VStack(spacing = Space.s) {
        CardHeader(family.title, systemImage = "point.3.connected.trianglepath.dotted")
        Txt(family.explanation, style = IosTextStyle.callout, color = palette.secondary)
        Column {
            family.members.forEachIndexed { index, member ->
                if (index > 0) RowDivider(inset = 0.dp)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = Space.s)
                        .semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.Top,
                ) {
                    Txt(
                        AnnotatedString(member.fr),
                        style = Style.french(IosTextStyle.body),
                        color = palette.label,
                        modifier = Modifier.alignByBaseline(),
                    )
                    Spacer(Modifier.weight(1f).width(Space.s))
                    Txt(
                        member.zh,
                        style = IosTextStyle.subheadline,
                        color = palette.secondary,
                        align = TextAlign.End,
                        modifier = Modifier.alignByBaseline().padding(start = Space.s),
                    )
                }
            }
        }
    }
}

@Composable
private fun Report(onClick: () -> Unit) = VStack(spacing = Space.xs) {
    CardRow(cardSurface(Modifier.cardButton(onClick = onClick)), false) {
        Txt("报告这个词条的问题", style = IosTextStyle.body, color = LocalPalette.current.label, modifier = Modifier.weight(1f))
        Chevron()
    }
    CardFooter("释义、拼写、发音、图片、例句有错，都可以告诉我们。")
}

/**
 * The same key is read and written by setWriting, so both must keep this format: a pack's switch is
 * "writing.set.<slug>", a word's "writing.word.<id>", as the study plan reads them.
 */
internal fun writingKey(id: String, pack: Boolean = false) = if (pack) "writing.set.$id" else "writing.word.$id"

/** The note as it is stored: trimmed and capped at 1000 UTF-16 units. */
internal fun storedNote(note: String): String {
    // Trimming happens before the cut, so the 1000 units count only text that is kept. A cut that
    // ends on a high surrogate gives 999 units.
    var trimmed = note.trimmingWhitespacesAndNewlines().take(1000)
    // Don't leave half of a surrogate pair at the cut.
    if (trimmed.isNotEmpty() && Character.isHighSurrogate(trimmed.last())) trimmed = trimmed.dropLast(1)
    return trimmed
}

/**
 * Records the note as a "mnemonic" note event, and an empty note is recorded with null text. It
 * returns false when services are missing or the record call throws, so the caller keeps the save
 * button visible. Unlike setWriting, it never calls dataChanged.
 */
internal suspend fun saveNote(app: AppModel, wordId: String, note: String): Boolean {
    val services = app.services ?: return false
    val trimmed = storedNote(note)
    return withContext(Dispatchers.IO) {
        runCatching {
            services.store.record(
                LearningEvent.Note(
                    wordId = wordId,
                    kind = "mnemonic",
                    text = trimmed.ifEmpty { null },
                    enabled = true,
                ),
                Instant.now(),
            )
        }.isSuccess
    }
}

/**
 * Reads the stored switch and records nothing when it already matches. Turning the switch off
 * records Null rather than false, which is why only Bool(true) counts as on. A failure in the read
 * or the record yields false, and dataChanged runs only after a recorded change.
 */
internal suspend fun setWriting(app: AppModel, wordId: String, on: Boolean, pack: Boolean = false) {
    val services = app.services ?: return
    val changed = withContext(Dispatchers.IO) {
        runCatching {
            val current = services.store.setting(writingKey(wordId, pack)) == JSONValue.Bool(true)
            // Returning early here skips both the store write and the data refresh for a toggle
            // that changes nothing.
            if (current == on) return@runCatching false
            services.store.record(
                LearningEvent.Setting(
                    key = writingKey(wordId, pack),
                    value = if (on) JSONValue.Bool(true) else JSONValue.Null,
                ),
                Instant.now(),
            )
            true
        }.getOrDefault(false)
    }
    if (changed) app.dataChanged()
}
