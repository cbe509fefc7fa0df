package xyz.brinotro.ouimot.app.prep

import java.time.Instant
import java.util.TimeZone

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.examItem
import xyz.brinotro.ouimot.content.examItemInfos
import xyz.brinotro.ouimot.content.examMission
import xyz.brinotro.ouimot.content.examThemes

/**
 * Loads the mission subject view: the mission and its items, the theme title,
 * the target words with their states, the learning day, the item prompts (kept
 * from `before` when it has them) and the latest practice record per item.
 * Secondary reads fall back to empty values; returns null when the mission is
 * unknown or loading fails.
 */
internal suspend fun loadMissionPage(
    services: AppModel.Services,
    missionId: String,
    before: MissionPage?,
): MissionPage? = runCatching {
    val mission = services.content.examMission(missionId) ?: return@runCatching null
    // Unlike the reads below, a failure here has no fallback and makes the whole page null.
    val items = services.content.examItemInfos(mission.id)
    val themeTitle =
        runCatching { services.content.examThemes() }.getOrDefault(emptyList()).find {
            it.id == mission.themeId
        }?.titleZh
            ?: ""
    val words = runCatching { services.content.words(mission.targetWordIds) }.getOrDefault(emptyList())
    val srsStates = runCatching { services.store.states(mission.targetWordIds) }.getOrDefault(emptyMap())
    val displayDay = runCatching {
        services.rules.learningDay(Instant.now().toEpochMilli(), TimeZone.getDefault())
    }.getOrDefault(0)
    val prompts =
        before?.prompts ?: items.associate {
            it.id to (runCatching { services.content.examItem(it.id)?.prompt?.fr }.getOrNull() ?: it.id)
        }
    val records = runCatching { services.exam.practiceRecords() }.getOrDefault(emptyMap())
    // The trailing dash keeps ids that merely extend this mission's id from matching; each item
    // keeps only its latest record.
    val itemRecords = records.filterKeys { it.startsWith("${mission.id}-") }.mapValues { it.value.latest }
    MissionPage(
        mission, themeTitle, words, srsStates, displayDay, items, prompts, itemRecords,
    )
}.getOrNull()
