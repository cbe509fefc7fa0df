package xyz.brinotro.ouimot.app.feed

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import xyz.brinotro.ouimot.content.FeedPost
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.media.MediaCache

/**
 * French playback for feed posts: a post's recorded clip is played when
 * it can be loaded (from the cache, or downloaded); otherwise the text is
 * spoken with this device's own French voice.
 */
class FeedSpeech(
  context: Context,
  private val media: MediaCache,
) {
  /** Called on the main thread with the post id the moment a clip ends
   *  — either from the utterance callback, or when MediaPlayer fires
   *  onCompletion.
   */
  var onFinish: ((String) -> Unit)? = null
  private val audio = context.applicationContext.getSystemService(AudioManager::class.java)!!
  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()
  private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
    .setAudioAttributes(attributes).build()
  private val scope = MainScope()
  /** Post id currently playing, if any. */
  var speaking: String? by mutableStateOf(null); private set
  /** Whether this device can pronounce French aloud. */
  var hasFrenchVoice: Boolean by mutableStateOf(false); private set
  private var engine: TextToSpeech? = TextToSpeech(context.applicationContext) { status ->
    scope.launch {
      // release() may have cleared the engine before this callback ran.
      val tts = engine ?: return@launch
      // Querying voices can throw on some engines; treat that as having no French voice.
      hasFrenchVoice = status == TextToSpeech.SUCCESS && runCatching {
        voice(tts, Locale.FRANCE) != null
      }.getOrDefault(false)
      if (hasFrenchVoice) {
        tts.setAudioAttributes(attributes)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
          override fun onStart(utteranceId: String?) {}
          override fun onDone(utteranceId: String?) { finished(utteranceId) }
          @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { finished(utteranceId) }
        })
      }
    }
  }

  /** Bumped by every stop(): only the latest play press may start playback. */
  private var request = 0

  fun speak(post: FeedPost, region: String) {
    stop()
    speaking = post.id
    val audio = post.audio
    if (audio == null) { synthesize(post, region); return }
    val mine = request
    scope.launch {
      // Cached clip first; otherwise download it, capped at 2.5 s when
      // the device voice can take over.
      val file = withContext(Dispatchers.IO) { media.cached(audio) }
        ?: fetch(audio, if (hasFrenchVoice) 2_500L else null)
      // A stop() or newer speak() may have run while the clip loaded; a changed request means this
      // launch is stale and must not touch playback.
      if (mine != request) return@launch
      val player = file?.let { runCatching { open(it) }.getOrNull() }
      // Opening also suspends, so check again and release a player that nobody will own.
      if (mine != request) { player?.release(); return@launch }
      // No file, or it could not be prepared: speak the text instead.
      if (player == null) { synthesize(post, region); return@launch }
      activate()
      this@FeedSpeech.player = player
      player.setOnCompletionListener { completed ->
        if (this@FeedSpeech.player != completed) return@setOnCompletionListener
        speaking?.let { onFinish?.invoke(it) }
        speaking = null
        this@FeedSpeech.player = null
        completed.release()
      }
      player.setOnErrorListener { failed, _, _ ->
        if (this@FeedSpeech.player == failed) { speaking = null; this@FeedSpeech.player = null }
        failed.release()
        // Returning true marks the error handled, so onCompletion does not also fire for this
        // player.
        true
      }
      player.start()
    }
  }

  private suspend fun fetch(file: MediaFile, within: Long?): File? {
    // Download failures yield null; cancellation still propagates.
    suspend fun get(): File? = try {
      media.url(file)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      null
    }
    return if (within == null) {
      get()
    } else {
      // A timeout yields null like a failed download, so playback falls to the device voice.
      withTimeoutOrNull(within) { get() }
    }
  }

  /** No recording is playable: speak the text with this device's own
   *  French voice, Canadian when the region names Quebec or Canada and
   *  such a voice exists.
   */
  private fun synthesize(post: FeedPost, region: String) {
    val tts = engine
    if (tts == null || !hasFrenchVoice) { speaking = null; return }
    val wanted = if (region.contains("魁北克") || region.contains("加拿大")) Locale.CANADA_FRENCH else null
    // When no Canadian voice exists, or none is wanted, the France voice is used.
    val selected = runCatching { wanted?.let { voice(tts, it) } ?: voice(tts, Locale.FRANCE) }
      .getOrNull()
      ?: run { speaking = null; return }
    activate()
    tts.voice = selected
    tts.setSpeechRate(0.92f)
    // A fresh id per sentence lets finished() drop callbacks from sentences flushed earlier.
    val id = "feed-${utterances++}"
    utterance = id
    tts.speak(post.fr, TextToSpeech.QUEUE_FLUSH, null, id)
  }

  private var player: MediaPlayer? = null
  private var utterance: String? = null
  private var utterances = 0

  private fun finished(id: String?) {
    scope.launch {
      // Only the current utterance may end playback (stop() clears
      // ``utterance`` first, so every stopped sentence is filtered).
      if (id != null && id == utterance) {
        utterance = null
        speaking?.let { onFinish?.invoke(it) }
        speaking = null
      }
    }
  }

  private suspend fun open(file: File): MediaPlayer {
    var created: MediaPlayer? = null
    return try {
      withContext(Dispatchers.IO) {
        MediaPlayer().also { created = it }.apply {
          setAudioAttributes(attributes)
          setDataSource(file.path)
          prepare()
        }
      }
    } catch (e: Throwable) {
      // A player that failed to prepare, or whose caller was cancelled, has no owner.
      created?.release()
      throw e
    }
  }

  private fun activate() {
    audio.requestAudioFocus(focus)
  }

  fun stop() {
    // Invalidates every pending launch in speak().
    request++
    player?.let { current ->
      player = null
      // stop() throws in some player states; catching it ensures release() still runs.
      runCatching { current.stop() }
      current.release()
    }
    utterance = null
    // The engine is only configured when a French voice was found.
    if (hasFrenchVoice) engine?.stop()
    speaking = null
  }

  fun release() {
    stop()
    audio.abandonAudioFocusRequest(focus)
    engine?.shutdown()
    engine = null
    scope.cancel()
  }

  companion object {
    /** The highest-quality installed voice for the locale, preferring
     *  voices that need no network; falls back to the bare language
     *  when the country has none.
     */
    fun voice(tts: TextToSpeech, locale: Locale): Voice? {
      // voices can be null before the engine is ready.
      val installed = (tts.voices ?: setOf()).filter {
        it.locale.language == locale.language &&
          "notInstalled" !in it.features &&
          (locale.country.isEmpty() || it.locale.country == locale.country)
      }
      return installed.filter { !it.isNetworkConnectionRequired }.maxByOrNull { it.quality }
        ?: installed.maxByOrNull { it.quality }
        ?: if (locale.country.isNotEmpty()) voice(tts, Locale(locale.language)) else null
    }
  }
}
