/*
 * Holds what the records page shows: overall totals, mock runs, attempts grouped by date, and
 * missions keyed by string.
 */
package xyz.brinotro.ouimot.app.prep

import java.time.LocalDate

import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.study.ExamAttempt
import xyz.brinotro.ouimot.study.ExamTotals

internal class RecordsPage(
    val totals: ExamTotals,
    val runs: List<RunEntry>,
    /** 按日期分组的作答记录。 */
    val days: List<Pair<LocalDate, List<ExamAttempt>>>,
    val missions: Map<String, ExamMission>,
)
