package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.content.ExamTheme
import xyz.brinotro.ouimot.content.allExamItemInfos
import xyz.brinotro.ouimot.content.examMissions
import xyz.brinotro.ouimot.content.examThemes

/**
 * The scenario list data: themes, missions and each theme's practice-record
 * count, counted from the practice-record keys starting with `m-`. Each read
 * falls back to an empty value on failure.
 */
internal suspend fun loadScenarioData(
    services: AppModel.Services,
): Triple<List<ExamTheme>, List<ExamMission>, HashMap<String, Pair<Int, Int>>> {
    val themes = runCatching { services.content.examThemes() }.getOrDefault(emptyList())
    val missions = runCatching { services.content.examMissions() }.getOrDefault(emptyList())
    val practiced = runCatching { services.exam.practiceRecords() }.getOrDefault(emptyMap())
    // Themes with no matching record get no entry rather than 0.
    val practicedCounts = HashMap<String, Int>()
        .apply {
            practiced.keys
                .forEach { key ->
                    if (key.startsWith("m-")) {
                        val themeId = key.take(4) // the theme id is the key's first four characters
                        // Each matching key adds one, so "m-01-a" and "m-01-b" both count toward
                        // "m-01", giving 2.
                        put(themeId, (get(themeId) ?: 0) + 1)
                    }
                }
        }
    // Each mission's (practised, total) from its items in the content.
    val totals = runCatching { services.content.allExamItemInfos() }.getOrDefault(emptyList()).filterNot { it.isMock }.groupingBy { it.ownerId }.eachCount()
    return Triple(themes, missions, HashMap(totals.mapValues { (id, total) -> (practicedCounts[id] ?: 0) to total }))
}
