/*
 * Turns a mock result into Chinese text: score gives one part's detail line, and line joins every
 * part's short form with dots for the overview card.
 */
package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.study.MockResult
import xyz.brinotro.ouimot.study.MockRun

/**
 * Mock result phrasing. [line] joins section by section rather than
 * collapsing to a total.
 */
object MockResultView {
fun score(part: MockResult.PartResult): String {
    // Unfinished parts show no score, even if some answers exist.
    if (part.status != MockRun.Status.finished) return "未结束"
    val correct = part.correct
    // Precedence is the objective correct count, then self-grading once any piece is graded, then
    // the submission count; e.g. 2 graded of 3 reads as the self score plus 评了 2 / 3.
    return when {
        correct != null ->
            "答对 $correct / ${part.total}"
        part.graded > 0 ->
            "自评 ${part.selfScore} / ${part.selfMax}" +
                "（评了 ${part.graded} / ${part.total} 篇）"
        part.answered > 0 ->
            "交了 ${part.answered} / ${part.total} 篇 · 待自评"
        else ->
            "没有作答"
    }
}

/** The overview card line — state it plainly. */
fun line(result: MockResult): String =
    result.parts.joinToString(" · ") { part ->
        if (part.correct != null) {
            "${part.section.titleZh} 对 ${part.correct}/${part.total}"
        } else if (part.graded > 0) {
            "${part.section.titleZh} 自评 ${part.selfScore}/${part.selfMax}"
        } else {
            "${part.section.titleZh} 交 ${part.answered}/${part.total}"
        }
    }
}
