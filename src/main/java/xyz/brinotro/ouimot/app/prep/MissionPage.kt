package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.content.ExamItemInfo
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.WordState
import xyz.brinotro.ouimot.study.ExamAttempt

/** One mission screen's facts, resolved. */
class MissionPage(
    val mission: ExamMission,
    val themeTitle: String,
    val words: List<Word>,
    /** Word id → progress state. A word is met once it has been introduced,
     *  marked known or has tracks; an absent state means not met. */
    val states: Map<String, WordState>,
    val today: Int,
    val items: List<ExamItemInfo>,
    val prompts: Map<String, String>,
    val latest: Map<String, ExamAttempt>,
) {
    fun isMet(word: Word): Boolean {
        val state = states[word.id] ?: return false
        return state.introducedDay > 0 || state.known || state.tracks.isNotEmpty()
    }

    /**
     * Words with no state, or whose state shows no introduction day, no known mark and no tracks,
     * in word order.
     */
    val notMet: List<Word> get() = words.filterNot(::isMet)

    /**
     * Items with no latest attempt count as not done; with no items, done and total are both 0 and
     * the label reads as a fresh start.
     */
    val startLabel: String get() = MissionView.startLabel(items.count { latest.containsKey(it.id) }, items.size)
}
