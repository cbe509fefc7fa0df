/*
 * Plays one listening track through MediaPlayer and exposes Compose-observable state, position and
 * play-once bookkeeping to the UI. play() either resumes a paused player or bumps a request
 * counter, resolves the file through MediaCache, prepares a new MediaPlayer on the IO dispatcher
 * and hands it to start(). start() sets the listeners, requests transient audio focus and launches
 * a 200 ms ticker that updates position. The request counter lets stop() or a newer play() discard
 * loads still in flight, and release() should be called last to free the player and cancel the
 * scope.
 */
package xyz.brinotro.ouimot.app.prep

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.content.ListeningTrack
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.media.MediaCache

class ListeningPlayer(
    track: ListeningTrack,
    val once: Boolean,
    /** The context whose application context supplies the audio manager. */
    private val context: Context?,
) {
    private val file: MediaFile = track.file
    val duration = track.durationSeconds

    var state by mutableStateOf(State.idle)
        internal set
    var position by mutableDoubleStateOf(0.0)
        internal set
    var hasPlayed by mutableStateOf(false)
        private set
    var usedUp by mutableStateOf(false)
        private set

    var onStarted: (() -> Unit)? = null
    var onEnded: (() -> Unit)? = null

    private var player: MediaPlayer? = null
    private var ticking: Job? = null
    private var startedScope: CoroutineScope? = null
    /**
     * Generation counter: play() and stop() both increment it, and a load whose captured value no
     * longer matches throws its result away.
     */
    private var request = 0
    /**
     * Created on first use on the main dispatcher and then kept; release() cancels it without
     * clearing the field.
     */
    private val scope: CoroutineScope
        get() = startedScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { startedScope = it }

    private val attributes: AudioAttributes by lazy {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
    /**
     * Transient focus with ducking allowed, so other audio may keep playing quietly underneath the
     * recording.
     */
    private val focus: AudioFocusRequest by lazy {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .build()
    }
    private val audioManager: AudioManager? by lazy {
        context?.applicationContext?.getSystemService(AudioManager::class.java)
    }

    enum class State { idle, loading, playing, paused, ended, failed }

    /** Whether the play control is offered. */
    val canPlay: Boolean
        get() = when (state) {
            // A failed track can always be retried; an idle play-once track that has already
            // played (for example after markUsed) offers no play control.
            State.idle, State.failed -> !once || !hasPlayed || state == State.failed
            State.paused -> true
            State.ended -> !once
            State.loading, State.playing -> false
        }

    /** Marks a play-once track as used up without playing it. */
    fun markUsed() {
        // Has no effect on repeatable tracks.
        if (!once) return
        hasPlayed = true
        usedUp = true
        state = State.ended
    }

    fun isCached(media: MediaCache?): Boolean = media?.cached(file) != null

    fun play(media: MediaCache?) {
        // Quietly does nothing when there is no cache or context, or when the current state offers
        // no play control.
        if (media == null || context == null || !canPlay) return
        val resume = state == State.paused
        val playerHolder = player
        // Resuming reuses the prepared player, so playback continues from where pause() left it.
        if (resume && playerHolder != null) {
            start(playerHolder)
            return
        }

        val requested = ++request
        state = State.loading
        scope.launch {
            var created: MediaPlayer? = null
            try {
                val uri = media.url(file)
                if (requested != request) return@launch
                val loaded = withContext(Dispatchers.IO) {
                    MediaPlayer().also {
                        created = it
                        it.setAudioAttributes(attributes)
                        it.setDataSource(uri.path)
                        it.prepare()
                    }
                }
                // A stop() or newer play() happened during preparation, so the fresh player is
                // released instead of installed.
                if (requested != request) {
                    loaded.release()
                    return@launch
                }
                // Releases any previous player before the new one replaces it.
                dropPlayer()
                player = loaded
                position = 0.0
                start(loaded)
            } catch (e: CancellationException) {
                created?.let { if (it !== player) it.release() }
                throw e
            } catch (_: Exception) {
                created?.let { if (it !== player) it.release() }
                // Only the newest request may report failure; stale loads fail silently.
                if (requested == request) state = State.failed
            }
        }
    }

    private fun start(mediaPlayer: MediaPlayer) {
        // Ignores completions from a player that has been replaced, or that arrive when the state
        // is no longer playing.
        mediaPlayer.setOnCompletionListener { _ ->
            if (mediaPlayer != player || state != State.playing) return@setOnCompletionListener
            ended()
        }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            if (mediaPlayer == player) {
                ticking?.cancel()
                state = State.failed
                abandonFocus()
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            true
        }
        try {
            audioManager?.requestAudioFocus(focus)
            mediaPlayer.start()
        } catch (_: IllegalStateException) {
            state = State.failed
            return
        }
        // onStarted fires only on the very first start, not on resumes or replays.
        if (!hasPlayed) onStarted?.invoke()
        hasPlayed = true
        state = State.playing
        ticking?.cancel()
        ticking = scope.launch {
            while (isActive) {
                delay(200)
                if (state != State.playing || player !== mediaPlayer) break
                // Milliseconds to seconds, for example 12345 becomes 12.345.
                position = mediaPlayer.currentPosition / 1000.0
            }
        }
    }

    private fun ended() {
        ticking?.cancel()
        // Snaps to the full duration, because the last tick can lag up to 200 ms behind.
        position = duration
        state = State.ended
        abandonFocus()
        onEnded?.invoke()
    }

    fun pause() {
        // Play-once tracks cannot be paused.
        if (state != State.playing || once) return
        player?.let {
            it.pause()
            position = it.currentPosition / 1000.0
        }
        state = State.paused
        abandonFocus()
    }

    fun stop() {
        // Invalidates any load still in flight, even when the state is not loading.
        request++
        ticking?.cancel()
        if (state == State.playing || state == State.loading) {
            dropPlayer()
            // Stopping a play-once track that has started counts as using it up.
            state = if (once && hasPlayed) State.ended else State.idle
        }
        abandonFocus()
    }

    fun leaveForBackground() {
        if (once) stop() else pause()
    }

    fun release() {
        stop()
        // stop() keeps paused and ended players, so the player is released here as well.
        dropPlayer()
        startedScope?.cancel()
    }

    private fun dropPlayer() {
        player?.let {
            // Listeners are cleared before release so no callback can reach a released player.
            it.setOnCompletionListener(null)
            it.setOnErrorListener(null)
            it.release()
        }
        player = null
    }

    private fun abandonFocus() {
        if (context != null) audioManager?.abandonAudioFocusRequest(focus)
    }
}
