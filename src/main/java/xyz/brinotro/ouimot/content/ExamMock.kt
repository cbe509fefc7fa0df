/*
 * Holds a mock exam's parts and derives its total item count and duration by summing across them.
 */
package xyz.brinotro.ouimot.content

/** 一套 DELF B1 模考，由多个考试部分组成。 */
data class ExamMock(
    val id: String,
    val position: Int,
    val titleZh: String,
    val parts: List<ExamMockPart>,
) {
    val itemCount: Int
        get() = parts.sumOf { it.itemCount }

    val durationSeconds: Int
        get() = parts.sumOf { it.durationSeconds }

    /**
     * Gives the first part with that section, or null if none; a later duplicate section is never
     * reached.
     */
    fun part(section: ExamSection): ExamMockPart? =
        parts.firstOrNull { it.section == section }
}
