/*
 * Launches MainActivity under Robolectric and checks both ways a start can end: the model reaching
 * Ready with the today screen drawn, or reaching Failed with its reason shown when the content
 * pack cannot be opened. Both tests share launch, which marks onboarding done, starts the
 * activity, polls for up to 30 s until the phase leaves Starting, and then lets Compose settle
 * further before returning the phase for the test to inspect.
 */
package xyz.brinotro.ouimot.app

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.brinotro.ouimot.testing.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<OuimotApplication>()

    /** Launches MainActivity and waits until the model has opened or failed. */
    private fun launch(): AppModel.Phase {
        Host.install()
        // commit writes synchronously, so the onboarded flag is stored before the activity starts
        // and reads it.
        context.getSharedPreferences("ouimot", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        val until = System.currentTimeMillis() + 30_000
        while (context.model.phase == AppModel.Phase.Starting && System.currentTimeMillis() < until) {
            Thread.sleep(50); compose.waitForIdle()
        }
        // Leaving Starting does not mean the screen has drawn yet, so about a second more of
        // idling lets the composition catch up before nodes are looked up.
        repeat(20) { Thread.sleep(50); compose.waitForIdle() }
        return context.model.phase
    }

    @Test fun startReachesReadyAndTodayShowsTabsAndFigures() {
        val phase = launch()
        assertTrue("$phase", phase is AppModel.Phase.Ready)
        listOf("今日", "发现", "备考", "开始").forEach { compose.onNodeWithText(it).assertExists() }
        // The sample content offers new words on a first day; each figure reads "label value".
        val services = (phase as AppModel.Phase.Ready).services
        val newWords = services.study.overview(java.time.Instant.now()).newWords
        assertTrue(newWords > 0)
        // The description joins label and value with a space, so the count read from the study
        // overview must match what the screen announces.
        compose.onNode(hasContentDescription("新词 $newWords")).assertExists()
    }

    @Test fun unopenableContentPackShowsReason() {
        // A content pack already in place for this install, but not a database.
        val dir = File(context.noBackupFilesDir, "content").apply { mkdirs() }
        File(dir, "content.sqlite").writeText("not a database")
        @Suppress("DEPRECATION")
        File(dir, "installed-from").writeText(context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString())
        val phase = launch()
        val message = (phase as AppModel.Phase.Failed).message
        // The reason must be non-empty and is then looked up verbatim on screen, next to the fixed
        // heading.
        assertEquals(false, message.isBlank())
        compose.onNodeWithText("打不开").assertExists()
        compose.onNodeWithText(message).assertExists()
    }
}
