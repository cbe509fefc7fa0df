/*
 * Checks settings work on a started app: the pace row writes settings that the study overview then
 * follows, reset empties progress, the crash switch clears its queue and stores the preference,
 * the account screen signs in with the code the server issued, and the licence list reads and
 * parses its asset. Composable screens go through show, which provides the app and a navigator as
 * composition locals.
 */
package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.testing.StandIn
import xyz.brinotro.ouimot.testing.startedApp
import xyz.brinotro.ouimot.testing.until
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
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
import xyz.brinotro.ouimot.app.crash.CrashQueue
import xyz.brinotro.ouimot.app.crash.CrashReporter
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.core.AnswerKind
import xyz.brinotro.ouimot.core.Cue
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.Pace
import xyz.brinotro.ouimot.core.ReviewRecord
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.store.pendingEventCount
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn
import xyz.brinotro.ouimot.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val standIn = StandIn()
    /**
     * Used by the account test to read the code sent for an address.
     */
    private val server get() = standIn.server

    /**
     * Screens read the app and navigator from these locals; each call gets a fresh Navigator
     * unless one is passed in.
     */
    private fun show(app: AppModel, navigator: Navigator = Navigator(), content: @Composable () -> Unit) = compose.setContent {
        CompositionLocalProvider(LocalApp provides app, LocalNavigator provides navigator) { content() }
    }

    @Test
    fun paceRowRecordsASettingAndTodaysPlanFollows() {
        val app = startedApp()
        val s = app.services!!
        // No cram plan before the pace changes; the pending event count is the baseline for the
        // writes.
        assertNull(s.study.overview(Instant.now()).cram)
        val events = s.store.pendingEventCount()
        show(app) { SettingsView() }
        compose.waitForIdle()
        compose.onNodeWithText(SettingsView.name(Pace.cram)).performScrollTo().performClick()
        // AppWork runs on the main looper: let it run while waiting.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); s.store.setting("pace") == JSONValue.Number(Pace.cram.rawValue.toDouble()) }
        // Cram writes its finish date (30 days on) before the pace.
        assertEquals(events + 2, s.store.pendingEventCount())
        val loaded = loadSettings(s)
        assertEquals(Pace.cram, loaded.pace)
        // finish(30) gives the date the row wrote, thirty days on.
        assertEquals(SettingsView.finish(30), loaded.finish)
        val cram = s.study.overview(Instant.now()).cram!!
        // A cram overview plans a positive number of words per day.
        assertTrue(cram.perDay > 0)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("学完日期").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun resetProgressEmptiesTheLearnedWords() = runBlocking {
        val app = startedApp()
        val s = app.services!!
        val word = "fr-996c8da3ca1c"
        s.store.record(LearningEvent.Introduced(word), Instant.now())
        s.store.record(LearningEvent.Review(word, ReviewRecord(Track.recognition, Grade.good, cue = Cue.text, answer = AnswerKind.selfGraded)), Instant.now())
        assertEquals(1, loadProgressData(s)!!.studied)
        resetLearning(app, s)
        val data = loadProgressData(s)!!
        assertEquals(0, data.studied)
        assertEquals(0, data.remembered)
    }

    @Test
    fun crashSwitchOffClearsTheQueue() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The queue sits in its own directory and is installed on CrashReporter, whose state
        // outlives the test.
        val queue = CrashQueue(File(context.noBackupFilesDir, "crashes-test")).also { CrashReporter.queue = it }
        queue.write("{}".toByteArray(), Instant.now())
        assertEquals(1, queue.waiting(Instant.now()).size)
        setCrashReportingEnabled(context, false)
        assertFalse(CrashReporter.enabled)
        assertTrue(queue.waiting(Instant.now()).isEmpty())
        // getBoolean defaults to true here, so the check passes only if false was written.
        assertFalse(context.getSharedPreferences("ouimot", 0).getBoolean("crash_reports", true))
        // Switching reporting back on leaves CrashReporter enabled for the tests that follow.
        setCrashReportingEnabled(context, true)
    }

    @Test
    fun accountScreenSignsInByCodeAndShowsTheAccount() {
        val app = startedApp()
        val email = "lea@example.org"
        val navigator = Navigator()
        // Shows the top route the navigator holds, or AccountView when none is pushed.
        show(app, navigator) { navigator.routes.lastOrNull()?.Content() ?: AccountView() }
        compose.onNodeWithText("用邮箱登录").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onNodeWithText("发送验证码").performClick()
        // A second text field appears once the code was sent.
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        // The sixth digit submits the code.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.code(email)!!)
        // depth 0 means the sign-in screens were popped off the navigator.
        until("signed in") { app.accountStatus == AppModel.AccountStatus.SignedIn && navigator.depth == 0 }
        assertEquals(email, app.rememberedEmail)
        compose.waitUntil(60_000) { compose.onAllNodesWithText(email).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("已登录").assertExists()
        compose.onNodeWithText("退出登录").assertExists()
        compose.onNodeWithText("设置密码").assertExists()
    }

    @Test
    fun licencesListReadsTheBundledAsset() {
        val app = startedApp()
        val software = ThirdPartySoftware.bundled(ApplicationProvider.getApplicationContext())
        assertTrue(software.size > 1)
        assertTrue(software.all { it.name.isNotEmpty() && it.license.isNotEmpty() })
        show(app) { LicensesView() }
        compose.onNodeWithText(software.first().name).assertExists()
        // The entry without a licence and the bare number are dropped; missing fields of the kept
        // entry become empty strings.
        assertTrue(ThirdPartySoftware.parse("""[{"name":"x"},{"name":"y","license":"MIT"},3]""") == listOf(ThirdPartySoftware("y", "", "MIT", "", "")))
    }
}
