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
    // This is -1 when the running part's section is not in the log. Then no row matches, every
    // part shows as not started, and no time bar or controls appear.
    val index = log.parts.indexOfFirst { it.section == part.section }
    val remaining = part.remainingMs(nowMillis)
    // The start button appears only when the part is found and its remaining time is exactly zero.
    // Any other remaining time shows the end and fix controls instead.
    val current = index >= 0 && remaining == 0L

    Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
        log.parts.forEachIndexed { i, visted ->
            val marker: @Composable () -> Unit = {
                when {
                    // Parts before the running one are shown as done.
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
                if (i == index) {
                    Column(Modifier.padding(start = 28.dp), Arrangement.spacedBy(Space.s)) {
                        // Only the running part's row gets the time bar and the controls.
                        TimeBar(remaining = remaining, limit = visted.thinkingLimit, started = visted.startedAt, total = visted.timeLimit)
                        if (current) {
                            PrimaryCta(text = "开始作答", height = PrimaryCtaHeight, primary = true) {
                                // finish = false opens the part for answering. The fix button
                                // below passes true.
                                openRequest(PartRequest(mock, part, finish = false))
                            }
                        } else {
                            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                                PrimaryCta(text = "结束这部分", height = PrimaryCtaHeight, primary = false) {
                                    val part = part
                                    scope.launch {
                                        withContext(examIO) {
                                            // The end time is stamped when the coroutine runs, not
                                            // when the button was pressed.
                                            services.exams.mockncLog.endPart(part.section, Instant.now(), Source.Manual)
                                        }
                                    }
                                }
                                PrimaryCta(text = "修正部分", height = PrimaryCtaHeight, primary = true) {
                                    openRequest(PartRequest(mock, part, finish = true))
                                }
                            }
                            PrimaryCta(text = "查看工作答", height = PrimaryCtaHeight, primary = false, expand = true) {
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
    XuanIcon(Icons.Filled.LocationDisabled, description = "第${index + 1}部分，还没开始", tint = localPalette.current.tertiary)
}

/** The sheet a part request opens. */
@Composable
private fun MockPartCover(request: PartRequest?, onDismiss: () -> Unit) {
    // With no request there is no sheet, and the remembered offer below is dropped along with it.
    val request = request ?: return
    var offer by remember { mutableStateOf<WorkaroundPracticeURI.Offer?>(null) }
    // The offer starts null for each new request. The study is built without it until this load
    // returns.
    LaunchedEffect(request) { offer = offerMockNowAnswer(request.mock) }
    MockPart(
        mock = request.mock, part = request.part, finish = request.finish,
        study = rememberWorkaroundStudy(request.part.items, offer), onDismiss = onDismiss
    )
}
