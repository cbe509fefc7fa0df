package xyz.brinotro.ouimot.app.session

import java.time.Instant
import xyz.brinotro.ouimot.rules.RulesEngine
import xyz.brinotro.ouimot.study.Confusions
import xyz.brinotro.ouimot.study.Planned
import xyz.brinotro.ouimot.study.StudyService

/** The shared head of opening a session: today's index, confusions, and the plan. */
internal class OpenSessionPlan(
    private val study: StudyService,
    private val now: Instant,
    private val onlyWordIds: List<String>?,
    private val extraNewWords: Int,
) {
    suspend operator fun invoke(): Triple<Int, Confusions, Planned> {
        // The day index and the plan both come from the same instant.
        val today = study.rules.learningDay(RulesEngine.milliseconds(now))
        val confusions = try {
            study.confusions()
        } catch (e: Exception) {
            // A failed confusions read falls back to an empty map, so planning still goes ahead.
            Confusions()
        }
        // Explicit ids are planned first; without them, or without a plan for them, the daily plan is used.
        val planned = onlyWordIds?.let { study.plan(now, onlyNewWords = it) }
            ?: study.plan(now, extraNewWords = extraNewWords, confusions = confusions)
        // Confusions are returned even when explicit ids were planned without them.
        return Triple(today, confusions, planned)
    }
}
