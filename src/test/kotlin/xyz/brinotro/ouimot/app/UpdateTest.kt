package xyz.brinotro.ouimot.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.brinotro.ouimot.app.ui.LocalOverlayHost
import xyz.brinotro.ouimot.app.ui.OuimotTheme
import xyz.brinotro.ouimot.app.ui.OverlayHost
import xyz.brinotro.ouimot.app.ui.OverlayLayer
import xyz.brinotro.ouimot.app.ui.appFonts
import xyz.brinotro.ouimot.app.update.InstallResult
import xyz.brinotro.ouimot.app.update.UpdatePrompt
import xyz.brinotro.ouimot.app.update.Updater
import xyz.brinotro.ouimot.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Created with each test instance, so every test gets its own server on a free port; stop
     * shuts it down and clears the property.
     */
    private val server = StandInServer().also { System.setProperty("ouimot.server", it.start(port = 0)) }

    @After fun stop() { server.stop(); System.clearProperty("ouimot.server") }

    @Test fun offersTheNewerReleaseAndARequiredOneCannotBeDismissed() {
        val context = compose.activity.applicationContext
        val current = BuildConfigValues.versionCode(context)
        val updater = Updater(context)
        // Nothing is set on the server yet, so check reports Current.
        assertEquals(Updater.Check.Current, runBlocking { updater.check() })

        // current + 1 makes the release newer than the running build; the 3000-byte body is what
        // the length check below expects.
        server.release = StandInServer.Release(current + 1, "2.0", ByteArray(3000) { it.toByte() }, notes = "新")
        val offer = runBlocking { updater.check() } as Updater.Check.Available
        assertEquals("2.0", offer.release.versionName)
        assertFalse(offer.required)
        // The download is checked against the offered size and SHA-256.
        var progress = 0f
        // download returns the file; its length must equal the 3000 bytes served, and the last
        // progress value reported must be 1f.
        assertEquals(3000L, runBlocking { updater.download(offer.release) { progress = it } }.length())
        assertEquals(1f, progress)
        // Only the digest changes, and the test expects the download to fail and leave no file at
        // cacheDir/update/<versionCode>.apk.
        val wrong = offer.release.copy(sha256 = "0".repeat(64))
        assertTrue(runCatching { runBlocking { updater.download(wrong) {} } }.isFailure)
        assertFalse(File(context.cacheDir, "update/${current + 1}.apk").exists())

        // With minimumVersionCode at current + 1 the running build is below the minimum, so the
        // offer becomes required.
        server.release = StandInServer.Release(current + 1, "2.0", ByteArray(10), minimumVersionCode = current + 1)
        // The prompt gets an OverlayHost through LocalOverlayHost, and OverlayLayer is given the
        // same host inside the theme.
        compose.setContent {
            val host = remember { OverlayHost() }
            OuimotTheme(false, appFonts()) {
                CompositionLocalProvider(LocalOverlayHost provides host) { UpdatePrompt() }
                OverlayLayer(host)
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("需要更新微墨")).fetchSemanticsNodes().isNotEmpty() }
        // A required prompt shows no later button, and Back leaves its heading on screen.
        compose.onNodeWithText("以后再说").assertDoesNotExist()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("需要更新微墨").assertExists()
        // Installing commits a PackageInstaller session whose status comes back to InstallResult
        // (Robolectric's installer answers with a failure, shown in the panel).
        compose.onNodeWithText("下载并安装").performClick()
        val until = System.currentTimeMillis() + 10_000
        // Polls up to 10 s for the installer's answer, idling Compose between checks.
        while (InstallResult.lastProblem.value == null && System.currentTimeMillis() < until) {
            Thread.sleep(50); compose.waitForIdle()
        }
        compose.onNodeWithText(InstallResult.lastProblem.value!!, substring = true).assertExists()
    }
}
