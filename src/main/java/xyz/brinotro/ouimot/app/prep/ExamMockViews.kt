/*
 * MockView loads one mock exam page on the examIO dispatcher and shows, in order, the mock's
 * parts, the current run or a start button, the past runs and any problem message. Reloads happen
 * when ExamRecordsRevision changes or when the local loads counter is bumped. The counter is
 * bumped when the running part's time runs out, after finishing the whole run, and when the part
 * sheet closes. RunCard and RunningPart draw the active run and pass user choices back up through
 * callbacks that set MockView's request, problem and finish-dialog state. A non-null request opens
 * MockPartCover, and the confirmation dialog's action finishes the run by writing a result and
 * reloading.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationDisabled
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Timelapse
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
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
    // Without services nothing is composed at all, not even the page title.
    val services = app.services ?: return
    val navigator = localNavigator.current
    val palette = localPalette.current
    val uses24Hour = uses24Hour()
    val scope = rememberCoroutineScope()
    // page stays null until the first load finishes, and the list body returns early while it is
    // null.
    var page by remember { mutableStateOf<MockPage?>(null) }
    var request by remember { mutableStateOf<PartRequest?>(null) }
    var showFinish by remember { mutableStateOf(false) }
    val anchor = rememberAnchor()
    var problem by remember { mutableStateOf<String?>(null) }
    // Only changes to loads matter: incrementing it is how this function forces the load effect
    // below to run again.
    var loads by remember { mutableIntStateOf(0) }

    // Reading the revision here keys the load to record changes made elsewhere, so those reload
    // the page without touching loads.
    val revision = ExamRecordsRevision.value
    LaunchedEffect(revision, loads) {
        // When revision or loads changes, the running effect is cancelled and the load starts
        // again.
        page = withContext(examIO) { loadMockPage(services, mockId) }
    }
    val current = page?.current
    val mock = page?.mock

    // The clock ticks only while no part is open and the running part has a deadline.
    val running = current?.runningPart
    // dueAt is null while a part sheet is open, when no part is running, or when the running part
    // has no deadline, so rememberNow gets no deadline in those cases.
    val dueAt = if (request == null && running != null) running.deadlineMs?.let(Instant::ofEpochMilli) else null
    val now = rememberNow(dueAt)
    LaunchedEffect(now, request) {
        // The check reruns whenever now or request changes. Only an exact 0L counts as expired,
        // and closing a sheet (request back to null) also triggers a recheck.
        if (request == null && running != null && running.remainingMs(now.toEpochMilli()) == 0L) {
            loads += 1 // the running part ran out: reload the page
        }
    }

    fun finishAll() {
        // Finishing does nothing when there is no current run.
        val runId = current?.id ?: return
        scope.launch {
            withContext(examIO) {
                // The result passed to findOrCreate has kind Mock, all counts zero and finalizedAt
                // set to the current time, tied to this run's id.
                services.exams.results.findOrCreate(
                    ExamResultRun(
                        runId = runId, kind = ExamResultKind.Mock, answered = 0,
                        correct = 0, unmarked = 0, timeouts = 0, finalizedAt = Instant.now().toEpochMilli()
                    )
                )
            }
            // Bumping loads after the write restarts the load, so the page shows the finished run.
            loads += 1
        }
    }

    ListPage(mock?.titleZh ?: "模拟考", false, true) {
        // Both the page and its mock must be present; otherwise the list holds only the title.
        val shownPage = page ?: return@ListPage
        val shownMock = shownPage.mock ?: return@ListPage
        item(key = "parts") {
            ListSection(
                header = { SectionHeader("${shownMock.itemCount} 题，四个部分") },
                footer = { XuanPaletteIcon(Icons.Filled.Timer) }
            ) {
                // Dividers go between rows only, so index 0 gets none, and they are inset to line
                // up with the text after the glyph.
                shownMock.parts.forEachIndexed { index, part ->
                    if (index > 0) ListDivider(inset = glyphTextStart())
                    ListRow(verticalPadding = 11.dp) {
                        Glyph(part.section.symbol)
                        Spacer(Modifier.size(Space.s))
                        Txt(part.section.titleZh, IosTextStyle.body, palette.label, modifier = Modifier.weight(1f))
                        Txt("${part.itemCount} 题 · ${MockView.limit(part)}", IosTextStyle.body, palette.secondary, align = TextAlign.End)
                    }
                }
            }
        }
        // let returns the Unit from item here, which is never null, so the begin item is added
        // only when current itself is null.
        shownPage.current?.let { mockRun ->
            item(key = "run") {
                // The footer icon appears only for a run that was paused.
                ListSection(footer = if (mockRun.wasPaused) { { XuanPaletteIcon(Icons.Filled.Timelapse) } } else null, header = {
                    SectionHeader("这一次 · ${ChineseDates.dateTime(mockRun.startedAt, uses24Hour)} 开始")
                }) {
                    // outerMock is the page's mock read outside the list. RunningPart prefers it
                    // for the sheet and falls back to shownMock.
                    RunCard(
                        anchor = anchor, current = mockRun, mock = shownMock, page = shownPage,
                        now = now, running = running, outerMock = mock,
                        scope = scope, services = services,
                        showFinish = { showFinish = it },
                        navigate = { openMocking(navigator, it) },
                        updateRequest = { request = it },
                        showProblem = { problem = it },
                        palette = palette
                    )
                }
            }
        } ?: item(key = "begin") {
            ListSection(footer = { XuanPaletteIcon(Icons.Filled.AutoAwesome) }) {
                PrimaryButton("开始模拟", Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // The problem callback fills the problem item shown at the end of the list.
                    startMock(shownMock, scope, services, showProblem = { problem = it })
                }
            }
        }
        // The past section is left out entirely when there are no earlier runs.
        if (shownPage.past.isNotEmpty()) {
            item(key = "past") {
                ListSection(header = { SectionHeader("之前的几次") }) {
                    shownPage.past.forEachIndexed { index, mockRun ->
                        if (index > 0) ListDivider()
                        ListRow(onClick = { openResult(navigator, mockRun) }) {
                            Column(Modifier.weight(1f), Arrangement.spacedBy(Space.xxs), Alignment.Start) {
                                Txt(ChineseDates.dateTime(mockRun.startedAt, uses24Hour), IosTextStyle.subheadline, palette.label)
                                // A result line appears only for runs that have an entry in
                                // results under their run id.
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
                    ListRow { ProblemRow(message, palette) }
                }
            }
        }
    }

    // Closing the sheet clears request, which lets the clock tick again, and bumps loads to reload
    // the page.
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

/** The running part and the run's actions. */
@Composable
private fun RunCard(
    anchor: Anchor,
    current: MockRun,
    mock: ExamMock,
    page: MockPage,
    now: Instant,
    running: MockRun.Part?,
    outerMock: ExamMock?,
    scope: CoroutineScope,
    services: AppModel.Services,
    showFinish: (Boolean) -> Unit,
    navigate: (String) -> Unit,
    updateRequest: (PartRequest?) -> Unit,
    showProblem: (String) -> Unit,
    palette: Palette
) {
    // The part controls appear only while a part is running; the finish-run button is always
    // there.
    Column(Modifier.padding(horizontal = 16.dp, vertical = Space.xs), Arrangement.spacedBy(Space.s)) {
        running?.let {
            RunningPart(
                mock = outerMock ?: mock, log = mock, part = it, nowMillis = now.toEpochMilli(),
                scope = scope, services = services, openRequest = updateRequest, showProblem = showProblem
            )
        }
        PrimaryCta(text = "结束这次模拟", height = PrimaryCtaHeight, primary = false) { showFinish(true) }
    }
}

/** A part that's done plus the ones still to do, and the controls to run the current part. */
@Composable
private fun RunningPart(
    mock: ExamMock,
    log: ExamMock,
    part: MockRun.Part,
    nowMillis: Long,
    scope: CoroutineScope,
    services: AppModel.Services,
    openRequest: (PartRequest?) -> Unit,
    showProblem: (String) -> Unit
) {
    val palette = localPalette.current
    // The running part is matched to the log's parts by section. With no match, index is -1, so no
    // row counts as done or current, every row gets the not-started icon, and no controls show.
    val index = log.parts.indexOfFirst { it.section == part.section }
    val remaining = part.remainingMs(nowMillis)
    // current is true only when the part was found and its remaining time is exactly 0L. That case
    // shows the start-answering button; otherwise the end and correct buttons show.
    val current = index >= 0 && remaining == 0L

    Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
        log.parts.forEachIndexed { i, visted ->
            val marker: @Composable () -> Unit = {
                when {
                    // Rows before index are marked done, the row at index is current, and later
                    // rows are not started. Descriptions count from 1, so i = 0 reads as part 1.
                    i < index -> XuanIcon(Icons.Filled.Check, description = "第${i + 1}部分，做完了", tint = palette.tertiary)
                    i == index -> CurrentPart()
                    else -> EvenFurtherPart(i)
                }
            }
            Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(Space.xs)) {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(Space.s), Alignment.CenterVertically) {
                    marker()
                    Txt(visted.section.titleZh, IosTextStyle.body, palette.label)
                    Spacer(Modifier.size(Space.s))
                    Txt(MockView.limit(visted), IosTextStyle.caption, palette.secondary)
                }
                // Time and action controls are drawn only under the running part's row.
                if (i == index) {
                    Column(Modifier.padding(start = 28.dp), Arrangement.spacedBy(Space.s)) {
                        // remaining comes from the running part, while the thinking limit, start
                        // time and total come from this row's own part entry.
                        TimeBar(remaining = remaining, limit = visted.thinkingLimit, started = visted.startedAt, total = visted.timeLimit)
                        if (current) {
                            PrimaryCta(text = "开始作答", height = PrimaryCtaHeight, primary = true) {
                                openRequest(PartRequest(mock, part, finish = false))
                            }
                        } else {
                            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                                PrimaryCta(text = "结束这部分", height = PrimaryCtaHeight, primary = false) {
                                    // The part is copied into a local before launching, so the
                                    // coroutine uses the value from the time of the click.
                                    val part = part
                                    scope.launch {
                                        withContext(examIO) {
                                            // The part's section is ended with the current time
                                            // and Source.Manual. This call makes no request and
                                            // does not bump loads.
                                            services.exams.mockncLog.endPart(part.section, Instant.now(), Source.Manual)
                                        }
                                    }
                                }
                                PrimaryCta(text = "修正部分", height = PrimaryCtaHeight, primary = true) {
                                    // Same request as the start button, but with finish = true.
                                    openRequest(PartRequest(mock, part, finish = true))
                                }
                            }
                            PrimaryCta(text = "查看工作答", height = PrimaryCtaHeight, primary = false, expand = true) {
                                // This button shows a fixed message through the problem section
                                // instead of opening a sheet.
                                showProblem(StudyStrings.WORKAROUND_PERSONAL_ONLY)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable private fun CurrentPart() =
    XuanIcon(Icons.Filled.RadioButtonChecked, description = "正在做这部分", tint = localPalette.current.accent)

@Composable private fun EvenFurtherPart(index: Int) {
    // The description uses a 1-based number, so index 2 reads as part 3.
    XuanIcon(Icons.Filled.LocationDisabled, description = "第${index + 1}部分，还没开始", tint = localPalette.current.tertiary)
}

/** The sheet a part request opens. */
@Composable
private fun MockPartCover(request: PartRequest?, onDismiss: () -> Unit) {
    // With no request there is no sheet, and the offer state below leaves composition as well.
    val request = request ?: return
    var offer by remember { mutableStateOf<WorkaroundPracticeURI.Offer?>(null) }
    // offer starts null and is fetched again whenever request changes, so the study is first built
    // without an offer and then rebuilt once one arrives.
    LaunchedEffect(request) { offer = offerMockNowAnswer(request.mock) }
    MockPart(
        mock = request.mock, part = request.part, finish = request.finish,
        study = rememberWorkaroundStudy(request.part.items, offer), onDismiss = onDismiss
    )
}
