package xyz.brinotro.ouimot.testing

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn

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
