/*
 * Chooses the start button text from how many items are done.
 */
package xyz.brinotro.ouimot.app.prep

/**
 * 题型模块页的文案辅助。
 */
internal object SkillView {
    /** 开始按钮文案：未做、全部做过、做了一部分三种情况。 */
    fun startLabel(done: Int, total: Int): String = when {
        // Checked first, so done 0 with total 0 gives 「开始 · 0 题」.
        done == 0 -> "开始 · $total 题"
        done == total -> "全部做过了 · 从头再练"
        else -> "继续 · 已做 $done / $total"
    }
}
