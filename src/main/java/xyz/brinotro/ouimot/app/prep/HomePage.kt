/*
 * Builds a one-shot home-screen summary of exam preparation from the content and exam services.
 * Each source read is wrapped in runCatching, so a failing source yields an empty or zero default
 * instead of aborting the page.
 */
package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.content.examThemes
import xyz.brinotro.ouimot.content.examMissions
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.allExamItemInfos
import xyz.brinotro.ouimot.content.examMocks
import xyz.brinotro.ouimot.study.ExamTotals

/** 备考首页汇总，作答覆盖按考试分区聚合。 */
internal data class HomePage(
    val mocks: List<ExamMock> = emptyList(),
    val perSection: Map<ExamSection, Pair<Int, Int>> = emptyMap(),
    val missionsDone: Pair<Int, Int> = 0 to 0,
    /** Themes and missions in the content, for the scenarios card. */
    val scenarioCounts: Pair<Int, Int> = 0 to 0,
    val mockStatus: Map<String, String> = emptyMap(),
    val totals: ExamTotals = ExamTotals(),
) {
    companion object {
        fun load(services: AppModel.Services): HomePage {
            val exam = services.exam
            val mocks = runCatching { services.content.examMocks() }.getOrDefault(emptyList())
            // Only record keys are kept, and an item counts as practised when its id is among
            // them.
            val practiceRecords = runCatching { exam.practiceRecords() }.getOrDefault(emptyMap()).keys
            val nonMock = runCatching { services.content.allExamItemInfos() }.getOrDefault(emptyList()).filterNot { it.isMock }
            // Each pair is (done, total). For example, 5 items with 2 keyed gives 2 to 5. Sections
            // without non-mock items get no entry.
            val perSection = nonMock.groupBy { it.section }
                .mapValues { (_, v) -> v.count { it.id in practiceRecords } to v.size }
            // A mock whose lookup fails or has no run is left out of the map.
            val status = mocks.mapNotNull { m ->
                val run = runCatching { exam.mockRuns(m.id).firstOrNull() }.getOrNull() ?: return@mapNotNull null
                m.id to (if (run.isFinished) "做过" else "进行中")
            }.toMap()
            // missionsDone equals the per-section pairs summed. A failure in either themes or
            // missions zeroes both scenario counts.
            return HomePage(
                mocks = mocks,
                perSection = perSection,
                missionsDone = nonMock.count { it.id in practiceRecords } to nonMock.size,
                scenarioCounts = runCatching { services.content.examThemes().size to services.content.examMissions().size }.getOrDefault(0 to 0),
                mockStatus = status,
                totals = runCatching { exam.totals() }.getOrDefault(ExamTotals()),
            )
        }
    }
}
