package xyz.brinotro.ouimot.testing

import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import xyz.brinotro.ouimot.app.AppModel
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn
import xyz.brinotro.ouimot.stubs.StandInServer

/** What a phone gives the app and Robolectric does not: call inside a Robolectric test. */
object Host {
    fun install() {
        // An empty -Douimot.server (the launcher's default) means the app's own servers.
        if (System.getProperty("ouimot.server").isNullOrBlank()) System.clearProperty("ouimot.server")
        // The sign-in is kept encrypted under an AndroidKeyStore key.
        AndroidKeyStoreStandIn.install()
        // Robolectric starts no manifest ContentProviders; androidx.startup's runs the initializers.
        runCatching { Robolectric.setupContentProvider(InitializationProvider::class.java, "xyz.brinotro.ouimot.app.androidx-startup") }
        // Sounds play as one-second clips instead of failing to prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }
}

/** Runs the main looper until [done], for at most a minute. */
fun until(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!done()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The app started as MainActivity starts it, with its services open. */
fun startedApp(): AppModel {
    val app = AppModel(ApplicationProvider.getApplicationContext())
    app.start()
    until("services") { app.services != null || app.phase is AppModel.Phase.Failed }
    assertNotNull("services: ${app.phase}", app.services)
    return app
}

/** The stand-in server for each test, with the app's `ouimot.server` setting pointed at it. */
class StandIn : ExternalResource() {
    val server = StandInServer()

    override fun before() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("ouimot.server", server.start())
    }

    override fun after() {
        server.stop()
        System.clearProperty("ouimot.server")
    }
}
