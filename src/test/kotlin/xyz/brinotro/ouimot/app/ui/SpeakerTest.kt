/*
 * Plays word clips through Speaker on Robolectric's shadow MediaPlayer: a null clip does nothing,
 * an uncached clip that cannot be downloaded marks the speaker unavailable, a cached file plays
 * until its reported length runs out, and stop ends playback. The local until idles the main
 * looper while it waits.
 */
package xyz.brinotro.ouimot.app.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.media.MediaCache

/** The word speaker plays the cached clip, says when there is none, and stops. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeakerTest {
    /**
     * Polls for up to ten seconds, idling the main looper each round; it returns quietly on
     * timeout, so the assertions after it do the checking.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun playsCachedClip() {
        // Every clip reports 1000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val dir = Files.createTempDirectory("speaker").toFile()
        // Nothing listens on port 9, so a clip that is not cached cannot be had.
        val media = MediaCache(URI("http://127.0.0.1:9/media/"), dir)
        val speaker = Speaker(ApplicationProvider.getApplicationContext<Context>())
        val clip = MediaFile(MediaFile.Kind.wordAudio, "a".repeat(64), "mp3", 3)

        speaker.play(null, media)
        assertFalse(speaker.isPlaying || speaker.unavailable)
        speaker.play(clip, media)
        until { speaker.unavailable }
        assertTrue(speaker.unavailable)
        assertFalse(speaker.isPlaying)

        File(dir, "word-audio").mkdirs()
        // Three bytes suffice: the shadow player takes the length from the provider, not from the
        // file.
        File(dir, "word-audio/${clip.sha256}.mp3").writeBytes(byteArrayOf(1, 2, 3))
        speaker.play(clip, media)
        until { speaker.isPlaying }
        assertTrue(speaker.isPlaying)
        assertFalse(speaker.unavailable)
        // The clip ends after its second: playing is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(speaker.isPlaying)

        speaker.play(clip, media)
        until { speaker.isPlaying }
        // stop clears isPlaying with no looper idling in between.
        speaker.stop()
        assertFalse(speaker.isPlaying)
        speaker.release()
    }
}
