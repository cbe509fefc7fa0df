package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import xyz.brinotro.ouimot.app.library.BarHeight
import xyz.brinotro.ouimot.app.session.AccentKeys
import xyz.brinotro.ouimot.app.ui.LocalMedia
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Anchor
import xyz.brinotro.ouimot.app.ui.Confirmation
import xyz.brinotro.ouimot.app.ui.ConfirmationDialog
import xyz.brinotro.ouimot.app.ui.DialogAction
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localNavigator
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.rememberAnchor
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.study.MockRun

@Composable
fun MockView(mockId: String) {
    val app = localApp.current
    // Without services there is nothing to load or act on, so the screen draws nothing at all.
    val services = app.services ?: return
    val navigator = localNavigator.current
    val palette = localPalette.current
    val uses24Hour = uses24Hour()
    val scope = rememberCoroutineScope()
    val pageState = remember { mutableStateOf<MockPage?>(null) }
    var page by pageState
    val requestState = remember { mutableStateOf<PartRequest?>(null) }
    var request by requestState
    val showFinishState = remember { mutableStateOf(false) }
    var showFinish by showFinishState
    val anchor = rememberAnchor()
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    // A reload counter. Bumping it re-runs the load effect below even when the records revision is
    // unchanged.
    val loadsState = remember { mutableIntStateOf(0) }
    var loads by loadsState

    val revision = ExamRecordsRevision.value
    // Reloads the page whenever the exam records change or the counter is bumped. The page stays
    // null until the first load finishes.
    LaunchedEffect(revision, loads) {
        page = withContext(ExamIO) { MockPage.load(services, mockId) }
    }
    val current = page?.current
    val mock = page?.mock

    // The clock ticks only while no part is open and the running part has a deadline.
    val running = current?.runningPart
    val dueAt = if (request == null && running != null) running.deadlineMs?.let(Instant::ofEpochMilli) else null
    val now = rememberNow(dueAt)
    LaunchedEffect(now, request) {
        // The request is checked again because the effect may run just after a part sheet opens.
        // An expired part must not reload the page under an open sheet.
        if (request == null && running != null && running.remainingMs(now.toEpochMilli()) == 0L) {
            loads += 1 // the running part ran out: reload the page
        }
    }

    fun finishAll() = mockViewFinishAll(current, scope, services, loadsState, problemState)

    ListPage(mock?.titleZh ?: "模拟考", false, true) {
        // Nothing is listed until both the page and its mock have loaded.
        val shownPage = page ?: return@ListPage
        val shownMock = shownPage.mock ?: return@ListPage
        item(key = "parts") {
            ListSection(
                header = { SectionHeader("${shownMock.itemCount} 题，四个部分") },
                footer = {
                    SectionNote(
                        text = "\u65f6\u9650\u4e0e TCF Canada \u6b63\u5f0f\u8003\u8bd5\u76f8\u540c\u3002\u6bcf\u90e8\u5206\u5355\u72ec\u8ba1\u65f6\uff0c\u5f00\u59cb\u540e\u5173\u6389 app \u65f6\u95f4\u4e5f\u7167\u6837\u8d70\uff0c\u5230\u70b9\u81ea\u52a8\u4ea4\u5377\uff1b\u5199\u4e0b\u7684\u5185\u5bb9\u6309\u5230\u70b9\u65f6\u7684\u6837\u5b50\u4ea4\u4e0a\u3002\u53ef\u4ee5\u6682\u505c\uff0c\u4f46\u6682\u505c\u8fc7\u7684\u8fd9\u4e00\u6b21\u53ea\u7b97\u7ec3\u4e60\u3002",
                    )
                },
            ) {
                shownMock.parts.forEachIndexed { index, part ->
                    if (index > 0) ListDivider(glyphTextStart())
                    ListRow(vertical = 11.dp) {
                        Glyph(part.section.symbol)
                        Spacer(Modifier.size(Space.s))
                        Txt(part.section.titleZh, IosTextStyle.body, palette.label, modifier = Modifier.weight(1f))
                        Txt("${part.itemCount} 题 · ${MockView.limit(part)}", IosTextStyle.body, palette.secondary, align = TextAlign.End)
                    }
                }
            }
        }
        // item() returns Unit, so the elvis branch runs only when there is no current run. The
        // list shows either the run section or the start button, never both.
        shownPage.current?.let { mockRun ->
            item(key = "run") {
                // The footer icon appears only for runs that were paused.
                ListSection(footer = if (mockRun.wasPaused) {
                    {
                        SectionNote(
                            text = "\u8fd9\u4e00\u6b21\u6682\u505c\u8fc7\uff0c\u53ea\u7b97\u7ec3\u4e60\u3002",
                        )
                    }
                } else null, header = {
                    SectionHeader("这一次 · ${ChineseDates.dateTime(mockRun.startedAt, uses24Hour)} 开始")
                }) {
                    mockSection(
                        anchor, shownPage, mockRun, shownMock, scope, services, navigator, now,
                        MockViewTakeFunction(shownMock, scope, services, pageState, requestState, problemState),
                        showFinishState, palette,
                    )
                }
            }
        } ?: item(key = "begin") {
            ListSection(footer = {
                SectionNote(
                    text = "\u5efa\u8bae\u6309\u987a\u5e8f\u505a\uff1a\u542c\u529b\u3001\u9605\u8bfb\u3001\u5199\u4f5c\u3001\u53e3\u8bed\u3002\u6bcf\u90e8\u5206\u505a\u5b8c\u624d\u770b\u5f97\u5230\u5b83\u7684\u7b54\u6848\u548c\u89e3\u6790\u3002",
                )
            }) {
                PrimaryButton("开始模拟", Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    mockViewStart(scope, services, problemState, shownMock)
                }
            }
        }
        if (shownPage.past.isNotEmpty()) {
            item(key = "past") {
                ListSection(header = { SectionHeader("之前的几次") }) {
                    shownPage.past.forEachIndexed { index, mockRun ->
                        if (index > 0) ListDivider()
                        ListRow(onClick = { openResultAction(navigator, mockRun) }) {
                            Column(Modifier.weight(1f), Arrangement.spacedBy(Space.xxs), Alignment.Start) {
                                Txt(ChineseDates.dateTime(mockRun.startedAt, uses24Hour), IosTextStyle.subheadline, palette.label)
                                // The summary line is shown only when a result exists for that
                                // run's id.
                                shownPage.results[mockRun.id]?.let { Txt(MockResultView.line(it), IosTextStyle.caption, palette.secondary) }
                            }
                            RowChevron()
                        }
                    }
                }
            }
        }
        problem?.let { message ->
            item(key = "problem") {
                ListSection {
                    ListRow { orangeFootnote(message, palette) }
                }
            }
        }
    }

    // Closing the sheet clears the request and reloads the page, so the clock resumes against
    // fresh run data.
    MockPartCover(request = request) {
        request = null
        loads += 1
    }

    ConfirmationDialog(
        confirmation = if (!showFinish) null else {
            Confirmation(
                title = "结束这次模拟？",
                message = "没做的部分按没作答算。",
                actions = listOf(DialogAction("结束并看结果", destructive = true) { finishAll() }),
                anchor = anchor
            )
        },
        onDismiss = { showFinish = false }
    )
}


/** Runs one part of a mock inside [MockPartCover]: the runner state, its effects and [mockPartRunnerContent]. */
@Composable
internal fun MockPartRunner(request: PartRequest, onClose: () -> Unit) {
    val services = localApp.current.services ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val media = LocalMedia.current ?: services.media
    val state = remember { MockPartRunnerState(request.runId, request.mock, request.section, services.exam, media, context) }
    val pauseConfirm = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (state.run == null) state.load() }
    LaunchedEffect(state.dismissed) { if (state.dismissed) onClose() }
    DisposableEffect(Unit) { MockPartRunnerDispose(state) }
    BackHandler(enabled = !state.dismissed && !state.timeIsUp) { pauseConfirm.value = true }
    OnBackground { state.model?.let { it.player?.leaveForBackground(); it.keepDraft(state.writingTime()) } }
    val now = rememberNow(state.run?.part(request.section)?.deadlineMs?.let(Instant::ofEpochMilli))
    val remaining = state.left(now)
    // Launched in the remembered scope, so the next tick cannot cancel it.
    LaunchedEffect(now) { if (remaining == 0.0 && state.run != null) scope.launch { state.runTimeUp() } }
    val keys = remember { AccentKeys() }
    CompositionLocalProvider(LocalPrepAccents provides keys) {
        mockPartRunnerContent(
            state, WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + BarHeight, scope,
            rememberAnchor(), request.section, rememberAnchor(), rememberUpdatedState(onClose), keys,
            LocalFocusManager.current, remember { mutableIntStateOf(0) }, remember { mutableStateOf(false) },
            pauseConfirm, remaining, palette = localPalette.current, timeUpAcked = remember { mutableStateOf(false) },
        )
    }
}
