package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Anchor
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.anchor
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.MockRun

/**
 * 进行中模拟的 section 内容：每个 part 一行（行间以分隔线隔开），之后是"结束这次模拟"行。
 */
@Composable
internal fun ColumnScope.mockSection(
    anchor: Anchor,
    page: MockPage,
    run: MockRun,
    mock: ExamMock,
    scope: CoroutineScope,
    services: AppModel.Services,
    navigator: Navigator,
    now: Instant,
    take: (ExamSection) -> Unit,
    doneState: MutableState<Boolean>,
    palette: Palette,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = listMargin(), vertical = 14.5.dp),
    ) {
        run.parts.forEachIndexed { index, part ->
            val result = page.results[run.id]
            // Dividers go only between parts, so nothing is drawn above the first part.
            if (index > 0) {
                Spacer(Modifier.height(8.dp))
                ListDivider(0.dp, 0.dp)
                Spacer(Modifier.height(8.dp))
            }
            PartRow(
                part = part,
                run = run,
                mock = mock,
                result = result,
                instant = now,
                take = take,
/* Kept out of the build: the first version, written against another app's services.
                onSection = {
                    sectionState.value = it
                    scope.launch {
                        // The run is completed only after the section is recorded successfully. On
                        // failure, the outcome's message is shown as the status instead.
                        val outcome = PersonalState.recordExamSection(services, mock, run, it)
                        if (outcome.success) {
                            PersonalState.completeExamRun(services, mock, run)
                        }
                        // The page is fetched again after the writes so the status reflects the
                        // updated run. This local `page` hides the outer parameter.
                        val page = mockRunPage(services, mock, run)
                        statusState.value = if (outcome.success) page.status else outcome.message
                    }
                },
*/
                answers = { navigator.pushOnce(MockResultRoute(run.id)) },
            )
        }
    }
    // This divider separates the part rows from the row that ends the mock.
    ListDivider()
    ListRow(
        Modifier.anchor(anchor),
        { doneState.value = true },
    ) {
        Txt("结束这次模拟", style = IosTextStyle.body, color = palette.system.red)
    }
}

private fun startMockAction(mock: ExamMock, scope: CoroutineScope, services: AppModel.Services, statusState: MutableState<String>) {
    scope.launch {
        // If the failure's exception has no message, the status falls back to "开始失败".
        statusState.value = runCatching { mockViewStart(services, mock) }.fold(
            onSuccess = { "已开始 ${mock.titleZh}" },
            onFailure = { it.message ?: "开始失败" },
        )
    }
}

internal fun openResultAction(navigator: Navigator, run: MockRun) {
    navigator.pushOnce(MockResultRoute(run.id))
}

@Composable internal fun RowScope.orangeFootnote(message: String, palette: Palette) {
    Txt(message, style = IosTextStyle.footnote, color = palette.system.orange)
}
