/*
 * Turns a Pace's optional daily figures into onboarding description text.
 */
package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.core.Pace

/** 首启引导里各学习节奏的说明文案。 */
object OnboardingText {
    /** 有每日时长和新词上限的节奏给出具体数字，没有上限时给出整体说明。 */
    fun detail(pace: Pace): String {
        val minutes = pace.minutesPerDay
        val words = pace.newWordsPerDay
        // Both must be non-null; a single null value selects the fixed text.
        return if (minutes != null && words != null) {
            "每天约 $minutes 分钟，最多 $words 个新词"
        } else {
            "30 天学完全部 7,000 词，认和拼写都练。很重：后半段每天八小时左右"
        }
    }
}
