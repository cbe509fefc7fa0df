/*
 * Loads one section's missions, its training items and the latest attempt for each of those items;
 * each of the three reads falls back to an empty list or map if it throws.
 */
package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamItemInfo
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.examMissions
import xyz.brinotro.ouimot.content.examTrainingItemInfos
import xyz.brinotro.ouimot.study.ExamAttempt

/**
 * 单个题型模块的加载：任务、题目、各题最近一次作答。任一读取失败时用空值代替。
 */
internal suspend fun loadSkillData(
    services: AppModel.Services,
    section: ExamSection,
): Triple<List<ExamMission>, List<ExamItemInfo>, Map<String, ExamAttempt>> {
    val missions = runCatching { services.content.examMissions() }.getOrDefault(emptyList())
    val infos = runCatching { services.content.examTrainingItemInfos(section) }.getOrDefault(emptyList())
    // Item ids go into a set so the key filter below is a hash lookup per record.
    val idSet = infos.map { it.id }.toSet()
    val all = runCatching { services.exam.practiceRecords() }.getOrDefault(emptyMap())
    // Keeps only records whose key is an item of this section.
    val filtered = all.filterKeys { it in idSet }
    // Each kept record becomes its latest attempt, still keyed by item id.
    return Triple(missions, infos, filtered.mapValues { it.value.latest })
}
