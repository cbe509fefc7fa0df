/*
 * Maps each option state to a screen-reader label; plain and dimmed get an empty string.
 */
package xyz.brinotro.ouimot.app.prep

/**
 * 选择题选项的状态，以及各状态给读屏用的描述。
 */
object OptionRow {
    enum class State { plain, selected, right, wrong, dimmed }

    fun accessibilityState(state: State): String {
        return when (state) {
            State.selected -> "已选"
            State.right -> "正确答案"
            State.wrong -> "你的答案，不对"
            else -> ""
        }
    }
}
