/*
 * Drives SessionModel the way the session screen opens it: each model test starts an app, opens
 * the model on its services on the main dispatcher, steps it through typed answers, a match board
 * or a spelling set, then checks the stage, the counts and the review events the store saved. The
 * open, answer and next helpers each wait with until after an asynchronous step, so every
 * assertion sees a settled model. The last two tests render SessionScreen itself, with the started
 * app provided through LocalApp, and tap its labels.
 */
package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.testing.StandIn
import xyz.brinotro.ouimot.testing.startedApp
import xyz.brinotro.ouimot.testing.until
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.CardState
import xyz.brinotro.ouimot.core.ContrastGroup
import xyz.brinotro.ouimot.core.DueCard
import xyz.brinotro.ouimot.core.EventType
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.PlanWord
import xyz.brinotro.ouimot.core.SessionPlan
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.core.TrackStart
import xyz.brinotro.ouimot.core.TypedMatch
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn
import xyz.brinotro.ouimot.testing.Host
import xyz.brinotro.ouimot.stubs.StandInServer

/** The session as SessionScreen opens it: SessionModel.open on the app's services, main dispatcher and all. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val standIn = StandIn()
    private val server get() = standIn.server
    /**
     * Word ids the tests plan and answer; the model's missed list and the store's events are keyed
     * by them.
     */
    private val aimer = "fr-893f0deb9f77"
    private val habiter = "fr-4643f5ef6824"
    private val etre = "fr-6b230159f222"
    private val chercher = "fr-efdb9938ff84"

    /**
     * Runs before every test, ahead of the startedApp call each test makes.
     */
    @Before fun up() {
        Host.install()
    }

    private fun started(): AppModel = startedApp()

    /**
     * The double bang fails the test at once if the started app exposes no services.
     */
    private fun services() = started().services!!

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun open(services: AppModel.Services, plan: SessionPlan, mental: Boolean = false): SessionModel {
        val settings = SessionSettings.of(ApplicationProvider.getApplicationContext())
        settings.mentalSpelling = mental
        val opening = CoroutineScope(Dispatchers.Main.immediate).async { SessionModel.open(services, settings, plan) }
        until("open") { opening.isCompleted }
        return opening.getCompleted()
    }

    /**
     * Stores the text, submits it and waits for the stage to leave asking, since the verdict
     * arrives asynchronously.
     */
    private fun SessionModel.answer(text: String) {
        typed = text
        submitTyped()
        until("judged $text") { stage != SessionModel.Stage.asking }
    }

    /**
     * Records done before goOn and waits for it to rise, so a return means the card was counted.
     */
    private fun SessionModel.next() {
        val was = done
        goOn()
        until("next card") { done > was }
    }

    /**
     * Each id becomes a writing-track start with the flag true, the same value due passes for the
     * writing track.
     */
    private fun writes(vararg ids: String) = SessionPlan(starts = ids.map { TrackStart(PlanWord(it, true), Track.writing) })

    /**
     * Counting review events gives the number of verdicts saved for a word.
     */
    private fun reviews(services: AppModel.Services, id: String) =
        services.store.events(id).filter { it.type == EventType.review }

    @Test
    fun rightAndWrongAnswersAreRecordedAndCountedInTheSummary() {
        val services = services()
        val model = open(services, writes(aimer, habiter))
        assertEquals(StudyCard.Kind.Write, model.card?.kind)
        model.answer("aimer")
        assertEquals(SessionModel.Stage.correct, model.stage)
        model.next()
        model.answer("maison")
        assertEquals(SessionModel.Stage.wrong, model.stage)
        model.next()
        // The missed word comes back; answered right it ends the session.
        while (!model.finished) { model.answer("habiter"); model.next() }
        assertEquals(3, model.answered)
        assertEquals(2, model.correct)
        assertEquals(listOf(habiter), model.missed)
        assertEquals(1, reviews(services, aimer).size)
        assertEquals(2, reviews(services, habiter).size)
        assertTrue(services.store.state(aimer) != null)
    }

    @Test
    fun aWrongAnswerWhoseSaveFailedIsSavedWhenContinueIsTappedAgain() {
        val services = services()
        val model = open(services, writes(aimer, habiter))
        model.answer("maison")
        // A TEMP trigger lives only on this connection; RAISE(ABORT) aborts the statement, so
        // every insert into events fails while the trigger exists.
        services.store.db.execute("CREATE TEMP TRIGGER refuse BEFORE INSERT ON events BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        model.goOn()
        // Waiting for busy to clear as well keeps the trigger in place until the failed save has
        // finished.
        until("save failed") { model.failure != null && !model.busy }
        services.store.db.execute("DROP TRIGGER refuse")
        model.next()
        // One review: the aborted insert left no row and the retry wrote one.
        assertEquals(1, reviews(services, aimer).size)
    }

    @Test
    fun aMissingAccentIsJudgedAsTheAnswerCheckSays() {
        val services = services()
        val model = open(services, writes(etre, chercher))
        model.answer("etre")
        assertEquals(TypedMatch.accents, model.match)
        assertEquals(SessionModel.Stage.wrong, model.stage)
        // The learner may still count it as right; it is then recorded as corrected.
        assertTrue(model.canAcceptOwnAnswer)
        model.acceptOwnAnswer()
        model.next()
        // The match kind is kept in the review's data, so the latest review of etre mentions
        // accents.
        val review = reviews(services, etre).last().data.toString()
        assertTrue(review, review.contains("accents"))
        model.answer("chercher")
        assertEquals(TypedMatch.exact, model.match)
        assertEquals(SessionModel.Stage.correct, model.stage)
    }

    /**
     * Builds a due card in a fixed state; the PlanWord flag is true only on the writing track.
     */
    private fun due(id: String, track: Track) = DueCard(
        PlanWord(id, track == Track.writing), track,
        CardState(CardState.Memory(3.0, 5.0, 2), 0, 0L, 0L, 0, Grade.good, 2, 2, 0, 0, 1, 0, 0, 0, false, false),
    )

    @Test
    fun matchBoardAcceptsARightPairAndRefusesAWrongOne() {
        val services = services()
        val ids = listOf(aimer, habiter, chercher)
        val model = open(services, SessionPlan(ids.map { due(it, Track.recognition) }, groups = listOf(ContrastGroup(ContrastGroup.Form.Match(null), ids))))
        assertTrue(model.card?.kind is StudyCard.Kind.Match)
        val meanings = model.material!!.set!!.meanings
        model.pickWord(aimer)
        // Any meaning of habiter is a wrong pair for aimer: wrongPairs rises to 1 and nothing is
        // matched.
        model.pickMeaning(meanings.first { it.wordId == habiter })
        assertEquals(1, model.wrongPairs)
        assertEquals(emptySet<String>(), model.matched)
        // The isCorrect filter picks each word's right meaning, so all three end up matched.
        for (id in ids) { model.pickWord(id); model.pickMeaning(meanings.first { it.wordId == id && it.isCorrect }) }
        assertEquals(ids.toSet(), model.matched)
        // The one wrong pair leaves the board judged wrong: answered 3 with correct 2 means one of
        // the three words is not counted as correct.
        assertEquals(SessionModel.Stage.wrong, model.stage)
        model.next()
        assertEquals(3, model.answered)
        assertEquals(2, model.correct)
        // Every word gets exactly one review.
        for (id in ids) assertEquals(id, 1, reviews(services, id).size)
    }

    @Test
    fun mentalSpellingSetRecordsItsVerdicts() {
        val services = services()
        val ids = listOf(aimer, habiter)
        val model = open(services, SessionPlan(ids.map { due(it, Track.writing) }, groups = listOf(ContrastGroup(ContrastGroup.Form.Spell, ids))), mental = true)
        assertTrue(model.card?.kind is StudyCard.Kind.SpellSet)
        assertTrue(model.cardIsMental)
        model.reveal()
        // The missed word is read from the set's member order rather than assumed from the plan.
        val missed = model.material!!.set!!.members[1].word.id
        // Marking member 1 with an accent fault leaves member 0 right: answered 2, correct 1, only
        // member 1 missed.
        model.markSetWord(1, SpellingFault.accents)
        // confirmSet is not wrapped by next, so the same wait on done is written out here.
        val was = model.done
        model.confirmSet()
        until("recorded") { model.done > was }
        assertEquals(2, model.answered)
        assertEquals(1, model.correct)
        assertEquals(listOf(missed), model.missed)
        val marked = reviews(services, missed).single().data.toString()
        assertTrue(marked, marked.contains("accents"))
        for (id in ids) assertEquals(1, reviews(services, id).size)
    }

    /**
     * onNodeWithText fails when more than one node matches, hence waiting for a single match
     * first.
     */
    private fun tap(text: String) {
        // The card before stays up while it slides away; wait until only the current one shows it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun aRecallCardShowsTheMeaningOnlyOnceRevealed() {
        val app = started()
        compose.setContent {
            CompositionLocalProvider(LocalApp provides app) { SessionScreen(0, listOf(aimer)) {} }
        }
        tap("记住了")
        val count = { text: String -> compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size }
        // Waiting for the first label to vanish keeps the meaning count from being taken
        // mid-transition.
        compose.waitUntil(20_000) { count("看答案") == 1 && count("记住了") == 0 }
        // Before the reveal the meaning text appears nowhere, not even as a substring.
        assertEquals(0, count("喜欢"))
        tap("看答案")
        compose.waitUntil(20_000) { count("喜欢") == 1 }
    }

    @Test
    fun aStudyingOnlySessionOpensAsRootOpensItAndEndsInTheSummary() {
        val app = started()
        var closed = false
        compose.setContent {
            CompositionLocalProvider(LocalApp provides app) { SessionScreen(0, listOf(aimer)) { closed = true } }
        }
        tap("记住了")
        tap("看答案")
        tap("记得")
        // The second recall is written for a word the learner writes, heard otherwise.
        val shows = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        // The second card's form is not fixed, so the wait accepts the typing card's button or the
        // recall card's reveal label.
        compose.waitUntil(20_000) { shows("提交") || shows("看答案") }
        if (shows("提交")) {
            compose.onNodeWithContentDescription("用法语写出来").performTextInput("aimer")
            tap("提交")
        } else {
            tap("看答案")
            tap("记得")
        }
        compose.waitUntil(20_000) { shows("完成") }
        compose.mainClock.advanceTimeBy(400)
        tap("完成")
        assertTrue(closed)
        val events = app.services!!.store.events(aimer).map { it.type }
        // Two reviews, one per card, plus the introduction event for aimer.
        assertEquals(events.toString(), 2, events.count { it == EventType.review })
        assertTrue(events.toString(), EventType.wordIntroduced in events)
    }
}
