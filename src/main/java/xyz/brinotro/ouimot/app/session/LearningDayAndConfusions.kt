package xyz.brinotro.ouimot.app.session

import java.time.Instant
import xyz.brinotro.ouimot.rules.RulesEngine
import xyz.brinotro.ouimot.study.Confusions
import xyz.brinotro.ouimot.study.StudyService

/** Today's index plus the confusion map, with a failed read degrading to none. */
internal class LearningDayAndConfusions(
    private val study: StudyService,
    private val now: Instant,
) {
    suspend operator fun invoke(): Pair<Int, Confusions> {
        // The day index comes from the given instant, converted to milliseconds for the rules
        // engine.
        val today = study.rules.learningDay(RulesEngine.milliseconds(now))
        val confusions = try {
            study.confusions()
        } catch (e: Exception) {
            // Any failed read yields an empty map instead of failing the caller.
            Confusions()
        }
        return today to confusions
    }
}
