/*
 * Builds a free-output task's requirement text: word ranges when a whole-text range exists,
 * otherwise speaking preparation and production times, both formatted by minutes.
 */
package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.content.ExamItem

/** 主观题的字数要求与口语的时限。 */
internal object TaskRequirements {
    /** 字数要求（有概括、观点分段线时一并列出）；没有字数要求时给口语的准备与作答时限；都没有则为 null。 */
    fun lengthText(task: ExamItem.FreeOutput): String? {
        // A whole range returns here, so the timing fields are then ignored.
        task.wordCount?.whole?.let { whole ->
            val parts = "${whole.first}\u2013${whole.last} 词"
            val summary = task.wordCount?.summary
            val opinion = task.wordCount?.opinion
            // Summary and opinion ranges appear only when both exist; otherwise just the whole
            // range is returned.
            return if (summary != null && opinion != null)
                "概括 ${summary.first}\u2013${summary.last} 词，观点 ${opinion.first}\u2013${opinion.last} 词，全文 $parts"
            else parts
        }
        // No word count and no production time gives null.
        val prod = task.productionSeconds ?: return null
        val prep =
            if (task.preparationSeconds > 0) "准备 ${minutes(task.preparationSeconds)}，" else "不准备，"
        return "${prep}说 ${minutes(prod)}。口语不录音：先开口说，再把要点记下来对照自评。"
    }

    /** [seconds] 秒 → 「1 分钟」「0 分 45 秒」「1 分 30 秒」。 */
    fun minutes(seconds: Int): String {
        // Example: 90 gives m 1, s 30, so 「1 分 30 秒」; 60 gives 「1 分钟」.
        val m = seconds / 60
        val s = seconds % 60
        return if (s == 0) "$m 分钟" else "$m 分 $s 秒"
    }
}
