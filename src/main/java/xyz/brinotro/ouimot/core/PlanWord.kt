package xyz.brinotro.ouimot.core

/**
 * One candidate for planning: the word's id, whether it writes, its [topic] and [pos] (empty by default),
 * and [clozeCount], the number of cloze cards for the word (0 means none).
 */
data class PlanWord(
    val id: String,
    val writes: Boolean,
    val topic: String = "",
    val pos: String = "",
    val clozeCount: Int = 0
)
