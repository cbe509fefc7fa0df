/*
 * Renders one mock-exam section as a row with a glyph, the Chinese title, a status line built by
 * MockView.status from answered and total item counts, and a trailing control picked by the part's
 * status. The start and continue buttons pass this section to take. Finished parts instead show an
 * answers link that calls answers.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.MockResult
import xyz.brinotro.ouimot.study.MockRun

/** 单个科目模块行 / One section row: glyph · title · status text · action. */
@Composable
internal fun PartRow(
    part: MockRun.Part, run: MockRun, mock: ExamMock, result: MockResult?,
    instant: Instant, take: (ExamSection) -> Unit, answers: () -> Unit,
) {
    val p = LocalPalette.current
    // Falls back to 0 when there is no result yet or the result has no entry for this section.
    val answered = result?.parts?.firstOrNull { it.section == part.section }?.answered ?: 0
    // Becomes 0 when the mock has no part for this section, so the status line still gets a
    // number.
    val total = mock.part(part.section)?.itemCount ?: 0

    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
        Glyph(part.section.symbol)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Txt(part.section.titleZh, IosTextStyle.body, p.label, weight = FontWeight.Medium)
            Txt(MockView.status(part, instant, answered, total), IosTextStyle.caption, p.secondary, monospacedDigits = true)
        }
        when (part.status) {
            // Start is enabled only while no part at all is running.
            MockRun.Status.notStarted -> ProminentCapsule("开始", enabled = run.runningPart == null, onClick = { take(part.section) })
            // Continue is enabled when no part is running or when the running part is this same
            // section, so a running part can be reopened.
            MockRun.Status.running, MockRun.Status.paused ->
                ProminentCapsule("继续", enabled = run.runningPart == null || run.runningPart?.section == part.section,
                    onClick = { take(part.section) })
            // Finished parts get no button. The answers callback takes no section argument.
            MockRun.Status.finished -> Row(verticalAlignment = Alignment.CenterVertically) {
                LinkButton("答案", IosTextStyle.body, color = p.label, onClick = answers)
                Spacer(Modifier.size(Space.xs))
                RowChevron()
            }
        }
    }
}
