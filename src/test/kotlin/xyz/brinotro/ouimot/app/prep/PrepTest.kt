/*
 * Covers the exam-prep features at two levels: loaders and models called as the screens call them,
 * and the mock page driven through Compose. Work a screen would run in an effect goes through
 * onMain, and loaders are further switched onto ExamIO. Answers, self-scores, drafts and mock runs
 * are written to the exam service, so later steps in a test read back what earlier ones stored.
 * Each test starts the app afresh through startedApp under the StandIn rule.
 */
package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.testing.StandIn
import xyz.brinotro.ouimot.testing.startedApp
import xyz.brinotro.ouimot.testing.until
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.examItem
import xyz.brinotro.ouimot.content.examMocks
import xyz.brinotro.ouimot.study.MockRun
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn
import xyz.brinotro.ouimot.stubs.StandInServer

/** The 备考 jobs through the loaders, ExamItemModel, MockPartRunnerState and ExamService, as the screens call them. */
@RunWith(RobolectricTestRunner::class)
class PrepTest {
    @get:Rule val standIn = StandIn()
    private val server get() = standIn.server
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    @get:Rule val compose = createComposeRule()


    /** Runs [block] on the main dispatcher, as a screen's effect would, and waits for it. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // until polls job.isCompleted; getCompleted, which needs the opt-in, is only valid once
        // the job is done and rethrows the block's failure.
        val job = CoroutineScope(Dispatchers.Main.immediate).async(block = block)
        until("work") { job.isCompleted }
        return job.getCompleted()
    }

    private fun services(): AppModel.Services = started().services!!

    private fun started(): AppModel = startedApp()

    /**
     * waitUntil fails the test if no node with the text shows up within 20 s.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the item in practice presentation, with the context passed for audio.
     */
    private fun practise(s: AppModel.Services, id: String): ExamItemModel = onMain {
        ExamItemModel.open(s.content.examItem(id)!!, ExamItemModel.Presentation.practice, s.exam, audio = context)
    }

    @Test
    fun homeListsTheSampleMocksAndSections() {
        val s = services()
        val page = onMain { withContext(ExamIO) { loadHomePage(s) } }
        assertEquals(listOf("mock-1"), page.mocks.map { it.id })
        assertEquals(ExamSection.entries.toSet(), page.perSection.keys)
        // The listening section of the sample holds two items, none done yet.
        assertEquals(0 to 2, page.perSection[ExamSection.listening])
        assertEquals(2 to 3, page.scenarioCounts)
        assertEquals(0 to 10, page.missionsDone)
        // The label joins mock-1's item count with PrepHome.hours of its duration: 6 items,
        // formatted as about 52 minutes.
        assertEquals("6 题 · 约 52 分钟", "${page.mocks[0].itemCount} 题 · 约 ${PrepHome.hours(page.mocks[0].durationSeconds)}")
    }

    @Test
    fun aMissionOpensWithItsItemsAndTargetWords() {
        val s = services()
        val (themes, missions, counts) = onMain { withContext(ExamIO) { loadScenarioData(s) } }
        assertEquals(listOf("t-home", "t-work"), themes.map { it.id })
        assertEquals(listOf("m-01", "m-02", "m-03"), missions.map { it.id })
        // Before any answer mission m-01 has 0 of its 4 items done; the graded test below sees 1
        // to 4.
        assertEquals(0 to 4, counts["m-01"])
        val page = onMain { withContext(ExamIO) { loadMissionPage(s, "m-01", null) } }!!
        assertEquals(listOf("m-01-1", "m-01-2", "m-01-3", "m-01-4"), page.items.map { it.id })
        assertEquals(page.mission.targetWordIds.toSet(), page.words.map { it.id }.toSet())
        // Six of the mission's target words are reported as not yet met.
        assertEquals(6, page.notMet.size)
        // The journey steps are a subset of the items, leaving out m-01-2.
        assertEquals(listOf("m-01-1", "m-01-3", "m-01-4"), page.mission.journeyStepIds)
        assertEquals("居住与城市生活", page.themeTitle)
        // Prompts are keyed by item id and hold the French question text.
        assertTrue(page.prompts.getValue("m-01-3").startsWith("Selon l’annonce"))
    }

    @Test
    fun anObjectiveItemAnsweredRightAndWrongIsGradedAndStored() {
        val s = services()
        val right = practise(s, "m-01-1")
        // Choosing b on m-01-1 and submitting grades it right and reveals the answer.
        right.choose("b")
        onMain { right.submit() }
        assertEquals(true, right.isRight)
        assertTrue(right.revealed)
        val wrong = practise(s, "m-02-3")
        wrong.choose("b")
        onMain { wrong.submit() }
        assertEquals(false, wrong.isRight)
        // practiceRecords is keyed by item id, and latest holds the newest attempt's outcome.
        val records = s.exam.practiceRecords()
        assertEquals(true, records.getValue("m-01-1").latest.correct)
        assertEquals(false, records.getValue("m-02-3").latest.correct)
        // The pages count them: the mission continues, the scenario list shows 1 / 4.
        val page = onMain { withContext(ExamIO) { loadMissionPage(s, "m-01", null) } }!!
        // Only m-01-1 of the two answered items belongs to m-01, so the mission reads 1 of 4 done.
        assertEquals("继续 · 已做 1 / 4", page.startLabel)
        assertEquals(1 to 4, onMain { withContext(ExamIO) { loadScenarioData(s) } }.third["m-01"])
        // The single wrong answer is the one on m-02-3.
        assertEquals(1, s.exam.totals().wrong)
    }

    @Test
    fun aWritingDraftSurvivesClosing() {
        val s = services()
        val model = practise(s, "m-01-4")
        model.text = "Bonjour, je voudrais visiter l’appartement samedi."
        // textChanged marks the edit; keepDraft's job is joined so the draft is saved before the
        // item is opened again.
        model.textChanged()
        // Closing the runner keeps the draft.
        onMain { model.keepDraft().join() }
        assertFalse(model.isAnswered)
        val again = practise(s, "m-01-4")
        // Reopening the item resumes the same unanswered attempt and restores its text.
        assertEquals(model.attempt.id, again.attempt.id)
        assertEquals("Bonjour, je voudrais visiter l’appartement samedi.", again.text)
    }

    @Test
    fun aSelfScoredOralItemIsRecorded() {
        val s = services()
        val model = practise(s, "m-02-2")
        // The oral item can be submitted without any typed answer, and submitting reveals it for
        // self-scoring.
        assertTrue(model.canSubmit)
        onMain { model.submit() }
        assertTrue(model.isAnswered && model.revealed)
        // The rubric destructures into its two criteria, task first and language second.
        val (task, language) = model.item.freeOutput!!.rubric
        model.setScore(2, task)
        // Each score is saved in the background, so the test waits for it before setting the next.
        until("first score") { model.attempt.selfScores.size == 1 }
        model.setScore(3, language)
        until("second score") { model.attempt.selfScores.size == 2 }
        val stored = s.exam.attempt(model.attempt.id)!!
        assertEquals(mapOf("task" to 2, "language" to 3), stored.selfScores)
        // The stored total is the sum of the two criteria: 2 + 3 = 5.
        assertEquals(5, stored.selfScore)
        assertEquals(1, s.exam.totals().tasksGraded)
    }

    @Test
    fun aMockRunStartedAnsweredPausedResumedAndHandedInGivesItsResult() {
        val s = services()
        val mock = s.content.examMocks().first()
        // The run is started and its reading section taken on ExamIO before a runner state is
        // built for that part.
        val run = onMain { withContext(ExamIO) { mockViewStart(s, mock).also { mockViewTakeSection(s, it, ExamSection.reading) } } }
        val state = MockPartRunnerState(run.id, mock, ExamSection.reading, s.exam, null, context)
        onMain { state.load() }
        assertEquals(listOf("mock-1-r1", "mock-1-r2"), state.itemIds)
        // In the runner a choice hands the item in by itself, which until waits for.
        state.model!!.choose("a")
        until("r1 handed in") { state.model!!.isAnswered }
        onMain { state.goNext() }
        assertEquals("mock-1-r2", state.model!!.item.id)
        state.model!!.choose("b")
        until("r2 handed in") { state.model!!.isAnswered }
        // Pausing dismisses the runner, and the mock page then shows the reading part paused and
        // the run marked as paused once.
        onMain { state.runPause() }
        assertTrue(state.dismissed)
        val page = MockPage.load(s, mock.id, Instant.now())
        assertEquals(MockRun.Status.paused, page.current!!.part(ExamSection.reading)!!.status)
        assertTrue(page.current!!.wasPaused)
        // Resuming opens the part where it was left.
        onMain { withContext(ExamIO) { mockViewTakeSection(s, page.current!!, ExamSection.reading) } }
        val resumed = MockPartRunnerState(run.id, mock, ExamSection.reading, s.exam, null, context)
        onMain { resumed.load() }
        // The resumed runner opens at index 1, the second item, with both items already answered.
        assertEquals(1, resumed.index)
        assertEquals(0, onMain { resumed.unansweredCount() })
        onMain { resumed.runHandIn() }
        val part = s.exam.result(s.exam.mockRun(run.id)!!).parts.first { it.section == ExamSection.reading }
        assertEquals(MockRun.Status.finished, part.status)
        // Of the two choices, a on r1 and b on r2, exactly one counts as right.
        assertEquals("答对 1 / 2", MockResultView.score(part))
    }

    @Test
    fun timeRunningOutHandsThePartIn() {
        val s = services()
        val mock = s.content.examMocks().first()
        var now = Instant.parse("2026-12-16T10:00:00Z")
        val run = s.exam.startMockRun(mock, now).also { s.exam.start(it, ExamSection.writing, now) }
        // The clock lambda reads the mutable now, so the test moves time by reassigning it.
        val state = MockPartRunnerState(run.id, mock, ExamSection.writing, s.exam, null, context, clock = { now })
        onMain { state.load() }
        state.model!!.text = "Salut Paul, viens chez moi samedi."
        // 1801 seconds on, left reports no time remaining.
        now = now.plusSeconds(1801)
        assertEquals(0.0, state.left(now), 0.0)
        // runTimeUp finishes the part as timed out, and the typed text counts as one answered
        // piece although it was never submitted.
        onMain { state.runTimeUp() }
        assertTrue(state.timeIsUp)
        val part = s.exam.result(s.exam.mockRun(run.id)!!).parts.first { it.section == ExamSection.writing }
        assertEquals(MockRun.Status.finished, part.status)
        assertTrue(part.timedOut)
        assertEquals(1, part.answered)
        assertEquals("交了 1 / 1 篇 · 待自评", MockResultView.score(part))
    }

    @Test
    fun theRecordsListTheRunAndItsResultOpensWithAReviewOfAStoredAttempt() {
        val s = services()
        val mock = s.content.examMocks().first()
        val run = s.exam.startMockRun(mock, Instant.now())
        s.exam.start(run, ExamSection.listening, Instant.now())
        val item = s.content.examItem("mock-1-l1")!!
        // An attempt made in mock mode and tied to the run is answered directly through the
        // service before every part is finished.
        val attempt = s.exam.newAttempt(item, xyz.brinotro.ouimot.study.ExamMode.mock, run.id, Instant.now())
        s.exam.answer(attempt, xyz.brinotro.ouimot.study.ExamAnswer.Choice("b"), item, Instant.now())
        onMain { withContext(ExamIO) { mockViewFinishAll(s, run) } }
        // The records page lists the run with its summary line; tapping it opens the result page.
        val listed = s.exam.mockRuns().single()
        assertEquals(run.id, listed.id)
        assertTrue(listed.isFinished)
        // The summary covers all four sections; only listening was answered, giving 1 right of 2.
        assertEquals("听力 对 1/2 · 阅读 对 0/2 · 写作 交 0/1 · 口语 交 0/1", MockResultView.line(s.exam.result(listed)))
        val result = onMain { withContext(ExamIO) { mockResultPage(s, run.id, null) } }!!
        assertEquals("模考一", result.mock!!.titleZh)
        val stored = result.attempts.getValue("mock-1-l1")
        assertEquals("De quel quai part le train pour Lyon ?", result.prompts["mock-1-l1"])
        // The review sheet shows the stored attempt, read-only.
        val request = ReviewRequest("mock-1-l1", stored)
        val review = onMain {
            val shown = withContext(ExamIO) { reviewSheetItem(s, request) }!!
            // The stored attempt is opened in review presentation, so it shows revealed and
            // answered.
            ExamItemModel.open(shown, ExamItemModel.Presentation.review, s.exam, attempt = request.attempt, audio = context)
        }
        assertEquals(stored.id, review.attempt.id)
        assertEquals("b", review.selected)
        assertTrue(review.revealed && review.isAnswered)
        // In review a new choice is ignored and the stored b stays selected.
        review.choose("a")
        assertEquals("b", review.selected)
        // The review model may hold an audio player, which is released here.
        review.player?.release()
    }

    /** Opens mock-1's page and starts a run. */
    private fun startARunOnTheMockPage(): AppModel {
        val app = started()
        compose.setContent {
            CompositionLocalProvider(LocalApp provides app, LocalNavigator provides Navigator()) { MockView("mock-1") }
        }
        shows("开始模拟")
        // The first node with the text is clicked, since the label may appear more than once.
        compose.onAllNodesWithText("开始模拟")[0].performClick()
        shows("结束这次模拟")
        return app
    }

    /** Opens mock-1's page, starts a run and, from the rows (listening, reading, …), the reading part. */
    private fun startReadingOnTheMockPage(): AppModel {
        val app = startARunOnTheMockPage()
        // Index 1 picks the second start button, the reading row, given the row order named above.
        compose.onAllNodesWithText("开始")[1].performClick()
        shows("下一题")
        return app
    }

    @Test
    fun theMockPageStartsARunAndOpensAPartInTheRunner() {
        val app = startReadingOnTheMockPage()
        shows("Que propose l’affiche ?")
        assertEquals(MockRun.Status.running, app.services!!.exam.mockRuns().single().part(ExamSection.reading)!!.status)
    }

    @Test
    fun startingAPartAfterAnotherWasHandedInOnTheSamePageKeepsThatOneHandedIn() {
        val app = startReadingOnTheMockPage()
        // Hand in the reading part, then, on the same page, start the listening part.
        compose.onAllNodesWithText("下一题")[0].performClick()
        shows("交卷")
        compose.onAllNodesWithText("交卷")[0].performClick()
        shows("交卷，结束阅读")
        compose.onAllNodesWithText("交卷，结束阅读")[0].performClick()
        // The row then reads as handed in with 0 of 2 answered.
        shows("已交卷 · 答了 0 / 2")
        // With reading handed in, the first remaining start button belongs to the listening row.
        compose.onAllNodesWithText("开始")[0].performClick()
        shows("De quel quai part le train pour Lyon ?")
        val run = app.services!!.exam.mockRuns().single()
        assertEquals(MockRun.Status.finished, run.part(ExamSection.reading)!!.status)
        assertEquals(MockRun.Status.running, run.part(ExamSection.listening)!!.status)
    }

    @Test
    fun aFinishThatCannotBeSavedShowsItsProblemAndKeepsTheRun() {
        val app = startARunOnTheMockPage()
        // A temporary trigger makes every insert into exam_mock_runs abort with disk full, so
        // saving the finish fails on this connection.
        app.services!!.store.db.execute("CREATE TEMP TRIGGER refuse BEFORE INSERT ON exam_mock_runs BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        compose.onAllNodesWithText("结束这次模拟")[0].performScrollTo().performClick()
        shows("结束并看结果")
        compose.onAllNodesWithText("结束并看结果")[0].performClick()
        // The problem row is the list's last; it is scrolled to once it is there.
        compose.waitUntil(20_000) {
            // runCatching retries the scroll until the problem row exists and can be reached.
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("disk full", substring = true)) }.isSuccess
        }
        // The failed finish leaves the run unfinished, with no finish time stored.
        assertNull(app.services!!.exam.mockRuns().single().finishedAt)
    }
}
