/*
 * Picks the start label from done and total counts; zero done is checked first, so 0 of 0 reads as
 * start.
 */
package xyz.brinotro.ouimot.app.prep

/** Pure mission phrasing. */
object MissionView {
    fun startLabel(done: Int, total: Int): String = when {
        done == 0 -> "开始练习 · $total 题"
        done == total -> "再练一遍"
        else -> "继续 · 已做 $done / $total"
    }
}
