package xyz.brinotro.ouimot.content

/** DELF B1 的考试主题。 */
data class ExamTheme(
    val id: String,
    val position: Int,
    val titleZh: String,
)
