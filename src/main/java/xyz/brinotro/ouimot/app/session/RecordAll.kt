package xyz.brinotro.ouimot.app.session

import java.time.Instant
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.study.StudyService

/** Persists each pending recording against its member card and marks the word as recorded. */
internal class RecordAll(
    private val recordings: ArrayList<SessionRecording>,
    private val model: SessionModel,
    private val card: StudyCard,
    private val now: Instant,
) {
    suspend operator fun invoke() {
        recordings.forEach {
            // Every recording shares one instant and is stored against its word's member card.
            model.services.study.record(StudyService.memberCard(card, it.wordId), it.outcome, it.detail, now)
            // Marked only after its record call returns, so a failure leaves it unmarked.
            model.setRecorded.add(it.wordId)
        }
    }
}
