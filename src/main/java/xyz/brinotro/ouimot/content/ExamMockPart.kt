/*
 * Holds one exam part's counts, timing and audio need; its id is just its section.
 */
package xyz.brinotro.ouimot.content

/** 模考中的一个考试部分及其题量和时间安排。 */
data class ExamMockPart(
    val section: ExamSection,
    val itemCount: Int,
    val durationSeconds: Int,
    val preparationSeconds: Int,
    val requiresAudio: Boolean,
) {
    val id: ExamSection
        get() = section
}
