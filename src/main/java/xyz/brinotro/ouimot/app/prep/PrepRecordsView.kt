/*
 * Builds one summary line for an exam attempt from its time, mode, repeat and self-score flags.
 */
package xyz.brinotro.ouimot.app.prep

import java.time.ZoneId

import xyz.brinotro.ouimot.study.ExamAttempt
import xyz.brinotro.ouimot.study.ExamMode

/** 做题记录行：作答时间 + 文稿练习/用了提示 + 再做 + 自评状态，空项略去，用 ` · ` 连接。 */
object PrepRecordsView {
    fun detail(attempt: ExamAttempt, h24: Boolean, zone: ZoneId = ZoneId.systemDefault()): String =
        buildList {
            // An empty string is added when there is no answer time, and the filter removes it.
            add(attempt.answeredAt?.let { ChineseDates.time(it, h24, zone) } ?: "")
            if (attempt.mode == ExamMode.transcript) add("文稿练习")
            else if (attempt.isAssisted) add("用了提示")
            if (attempt.repeated) add("再做")
            // Only non-objective sections get a self-score label.
            if (!attempt.section.isObjective) add(if (attempt.selfScore == null) "待自评" else "已自评")
        }.filter { it.isNotEmpty() }.joinToString(" · ")
}
