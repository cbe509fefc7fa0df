/*
 * Runs StudyService and ExamService against Stores: the bundled content, the rules engine and an
 * in-memory user store. The study tests plan, record an introduce card and a recall answer, then
 * plan again at later instants to see the word leave the new list and come back as due. The exam
 * test walks practice answers and self-grading, then a mock run part by part, and checks the
 * stored attempts, totals and per-section results.
 */
package xyz.brinotro.ouimot.study

import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.examItem
import xyz.brinotro.ouimot.content.examMocks
import xyz.brinotro.ouimot.core.Cue
import xyz.brinotro.ouimot.core.EventType
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.core.StudyOutcome
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.rules.RulesEngine
import xyz.brinotro.ouimot.testing.Stores

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudyServiceTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private val now = Instant.parse("2026-12-16T10:00:00Z")

    @Test
    fun aRecordedReviewIsStoredAndRebuildsTheWordThenComesDue() { Stores().use { s ->
        val study = StudyService(s.content, s.store, s.rules)
        // On a fresh store nothing is due, and new words are offered with a positive allowance.
        val first = study.plan(now, utc)
        assertTrue(first.plan.due.isEmpty())
        assertTrue(first.plan.newWords.isNotEmpty() && first.allowance.count > 0)
        val id = first.plan.newWords.first().id
        // An introduce card has no track and is recorded as Seen, which stores the word_introduced
        // event.
        study.record(StudyCard(1, id, StudyCard.Kind.Introduce, null, reason = StudyCard.Reason.newWord), StudyOutcome.Seen, now = now, timeZone = utc)
        val recall = StudyCard(2, id, StudyCard.Kind.Recall(Cue.text), Track.recognition, reason = StudyCard.Reason.firstRecall)
        val stored = study.record(recall, StudyOutcome.Answered(Grade.good, false), now = now.plusSeconds(60), timeZone = utc)
        // record returns only the events stored for this answer, one review; the introduction came
        // from the earlier call.
        assertEquals(listOf(EventType.review), stored.map { it.type })
        assertEquals(setOf(EventType.wordIntroduced, EventType.review), s.store.events(id).map { it.type }.toSet())
        // the word's state is rebuilt from its events by the rules engine
        val today = s.rules.learningDay(RulesEngine.milliseconds(now), utc)
        val card = s.store.state(id)!!.card(Track.recognition)!!
        assertEquals(1 to Grade.good, card.attempts to card.lastGrade)
        assertTrue(card.dueDay > today)
        // an introduced word no longer counts as new; on its due day the card is planned
        assertTrue(study.plan(now, utc).plan.newWords.none { it.id == id })
        // Planning again dueDay − today days later brings the recognition card into the due list.
        val later = study.plan(now.plus(Duration.ofDays((card.dueDay - today).toLong())), utc).plan
        assertTrue(later.due.any { it.word.id == id && it.track == Track.recognition })
        // only the given new words, repeats and started words dropped
        val others = first.plan.newWords.drop(1).take(2).map { it.id }
        // The result keeps the order in which the remaining ids were given.
        assertEquals(others, study.plan(now, utc, onlyNewWords = others + others + id).plan.newWords.map { it.id })
    } }

    @Test
    fun afterTheDaysNewWordsAreIntroducedFiveMoreCanBeAskedFor() { Stores().use { s ->
        val study = StudyService(s.content, s.store, s.rules)
        // Every word of today's plan is introduced, so the day's new words are used up.
        for ((i, word) in study.plan(now, utc).plan.newWords.withIndex()) {
            study.record(StudyCard(i + 1, word.id, StudyCard.Kind.Introduce, null, reason = StudyCard.Reason.newWord), StudyOutcome.Seen, now = now, timeZone = utc)
        }
        // Once those are introduced, extraNewWords = 5 still gives exactly five more.
        assertEquals(5, study.plan(now, utc, extraNewWords = 5).plan.newWords.size)
    } }

    @Test
    fun examAttemptsAndAMockRunAreStoredAndGraded() { Stores().use { s ->
        val exam = ExamService(s.content, s.store)
        // practice: an objective item is checked on the spot and kept as the item's record
        val item = s.content.examItem("m-01-1")!!
        // Answers and grades refer to this practice attempt, so it is opened first.
        val attempt = exam.practiceAttempt(item, now)
        val wrong = item.options.first { it.id != item.objective!!.correctOptionId }.id
        // The failed choice is not recorded: the count below is 1 after the single valid answer.
        assertEquals("not one of the options", runCatching { exam.answer(attempt, ExamAnswer.Choice("zz"), item, now) }.exceptionOrNull()?.message)
        exam.answer(attempt, ExamAnswer.Choice(wrong), item, now)
        assertEquals(false, exam.attempt(attempt.id)!!.correct)
        assertEquals(1, exam.practiceRecords().getValue("m-01-1").count)
        // A new attempt at an item already answered is marked repeated.
        assertTrue(exam.newAttempt(item, now = now).repeated)
        // writing: answered first, then self-graded within the rubric
        val task = s.content.examItem("m-01-4")!!
        val essay = exam.practiceAttempt(task, now)
        val line = task.freeOutput!!.rubric.first()
        // Grading before any answer is refused with ExamError.
        assertTrue(runCatching { exam.grade(essay, mapOf(line.id to 1), task, now) }.exceptionOrNull() is ExamError)
        exam.answer(essay, ExamAnswer.Text("Bonjour, je voudrais visiter l’appartement."), task, now)
        // A score above the rubric line's maxScore is refused too.
        assertTrue(runCatching { exam.grade(essay, mapOf(line.id to line.maxScore + 1), task, now) }.exceptionOrNull() is ExamError)
        exam.grade(essay, mapOf(line.id to 2), task, now)
        // selfScore is the 2 given for the one line, and selfMax is the task's whole maxScore.
        assertEquals(2 to task.freeOutput!!.maxScore, exam.attempt(essay.id)!!.let { it.selfScore to it.selfMax })
        val totals = exam.totals()
        // The choice and the essay make two answers, the wrong choice being the one wrong; the
        // refused calls add nothing.
        assertEquals(2 to 1, totals.answers to totals.wrong)

        // mock: one listening answer in the running part, then everything handed in
        val mock = s.content.examMocks().single()
        val run = exam.startMockRun(mock, now)
        // Answers in a mock are made within a started section of the run.
        exam.start(run, ExamSection.listening, now)
        val l1 = s.content.examItem("mock-1-l1")!!
        val answer = exam.newAttempt(l1, ExamMode.mock, run.id, now)
        exam.answer(answer, ExamAnswer.Choice(l1.objective!!.correctOptionId), l1, now.plusSeconds(30))
        exam.finish(run, ExamSection.listening, now.plusSeconds(60))
        // Once the listening part is finished, answering in it again throws ExamError.
        assertTrue(runCatching { exam.answer(answer, ExamAnswer.Choice(l1.objective!!.correctOptionId), l1, now.plusSeconds(90)) }.exceptionOrNull() is ExamError)
        exam.finishAll(run, now.plusSeconds(120))
        val saved = exam.mockRuns(mock.id).single()
        assertTrue(saved.finishedAt != null)
        val result = exam.result(saved).parts.associateBy { it.section }
        // Listening has two items, and the one answered was right; reading was never started and
        // has no answers, yet after finishAll the oral part counts as finished.
        assertEquals(listOf(2, 1, 1), result.getValue(ExamSection.listening).let { listOf(it.total, it.answered, it.correct) })
        assertEquals(0, result.getValue(ExamSection.reading).answered)
        assertEquals(MockRun.Status.finished, result.getValue(ExamSection.oral).status)
    } }
}
