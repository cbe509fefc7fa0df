/*
 * Phrases one mock part's status and its time limit; status formats the remaining time through
 * ListeningPlayerView.clock and adds the answered count to every state except not started.
 */
package xyz.brinotro.ouimot.app.prep

import java.time.Instant
import xyz.brinotro.ouimot.content.ExamMockPart
import xyz.brinotro.ouimot.study.MockRun

/** Pure mock-page phrasing. */
object MockView {

fun status(part: MockRun.Part, now: Instant, answered: Int, total: Int): String {
    val time = ListeningPlayerView.clock(part.remaining(now))
    return when (part.status) {
        MockRun.Status.notStarted -> "还没开始 · $time"
        MockRun.Status.running -> "进行中 · 还剩 $time · 答了 $answered / $total"
        MockRun.Status.paused -> "暂停 · 还剩 $time · 答了 $answered / $total"
        MockRun.Status.finished -> {
            // A timed-out finish and a manual submit get different leads; both keep the answered
            // count.
            val lead = if (part.timedOut) "时间到 · " else "已交卷 · "
            "${lead}答了 $answered / $total"
        }
    }
}

/** The section's time limit in minutes, including the preparation time
 *  where the part has one. */
fun limit(part: ExamMockPart): String {
    // Integer division truncates: 90 seconds shows as 1 minute, and preparation time is floored
    // the same way.
    val minutes = part.durationSeconds / 60
    return if (part.preparationSeconds > 0) {
        "$minutes 分钟（含 ${part.preparationSeconds / 60} 分钟准备）"
    } else {
        "$minutes 分钟"
    }
}
}
