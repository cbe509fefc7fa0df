/*
 * Formats progress as done/total, hidden when nothing is done, and durations; for example, 3900
 * seconds is 65 minutes, which gives 1 小时 5 分.
 */
package xyz.brinotro.ouimot.app.prep

/** 学习主界面用到的文本格式。 */
object PrepHome {
    fun progress(value: Pair<Int, Int>?): String? {
        val (dots, total) = value ?: return null
        return if (dots > 0) "已做 $dots / $total" else null
    }

    fun hours(seconds: Int): String {
        val m = seconds / 60
        return if (m >= 60) "${m / 60} 小时 ${m % 60} 分" else "$m 分钟"
    }
}
