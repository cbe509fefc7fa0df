package xyz.brinotro.ouimot.content

/**
 * 主题内可直接开始的 DELF B1 任务。
 *
 * 每个任务由目标词和旅程步骤组成训练内容。
 */
data class ExamMission(
    val id: String,
    val themeId: String,
    val sequence: Int,
    val titleZh: String,
    val outcomeZh: String,
    val targetWordIds: List<String>,
    val journeyGoalZh: String,
    val journeyStepIds: List<String>,
)
