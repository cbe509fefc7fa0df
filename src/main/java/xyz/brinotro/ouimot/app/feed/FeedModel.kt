/*
 * Runs a feed of short posts: a queue of posts chosen by FeedRanker, the post now on screen, and a
 * FeedProfile of views, likes, saves, follows and hidden channels that is written back to a JSON
 * file. load gathers channels, posts, vocabulary, the saved profile, the learning day and word
 * states on IO and passes them as a Start to the private constructor, whose init block seeds the
 * queue with announced posts and tops it up. Each move through show first ends the previous post,
 * which folds its visible time into the profile and may record an exposure, then refills the
 * queue, checks the day and autoplays. Visible time is counted only between resume and pause, and
 * after close nothing more is shown or saved. Profile writes run one at a time on a shared
 * single-thread queue, and forget bumps a generation counter so that models loaded before it stop
 * writing.
 */
package xyz.brinotro.ouimot.app.feed

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.Instant
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Pictures
import xyz.brinotro.ouimot.content.FeedChannel
import xyz.brinotro.ouimot.content.FeedPost
import xyz.brinotro.ouimot.content.feedChannels
import xyz.brinotro.ouimot.content.feedPosts
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.WordState
import xyz.brinotro.ouimot.feed.FeedProfile
import xyz.brinotro.ouimot.feed.FeedRanker
import xyz.brinotro.ouimot.feed.TargetStatus

class FeedModel private constructor(
    private val services: AppModel.Services,
    context: Context,
    start: Start,
) {
    /**
     * Channels keyed by id; a post whose channelId is missing here is skipped by end, toggleLike,
     * toggleSave and speak.
     */
    val channels = start.channels.associateBy { it.id }
    private val context = context.applicationContext
    private val preferences = context.getSharedPreferences("ouimot", Context.MODE_PRIVATE)
    private val scope = MainScope()
    private val ranker = start.ranker
    /**
     * Every FeedProfile call returns a new profile that replaces this one, so Compose readers see
     * each change.
     */
    var profile by mutableStateOf(start.profile)
        private set
    private val random = Random.Default
    /**
     * Learning status of each target word, rebuilt by refreshLearning; a word missing here counts
     * as unknown when ranking.
     */
    private var targetStates = start.targetStates
    private var today = start.today
    private val generation = start.generation
    /**
     * Grows only at the end through fill; hide and refreshLearning drop posts only after the
     * current one.
     */
    var queue by mutableStateOf<List<FeedPost>>(emptyList())
        private set
    /**
     * Id of the post on screen, or END while the end page is shown.
     */
    var current by mutableStateOf<String?>(null)
        private set
    /**
     * True after a refill leaves no post after the current one.
     */
    var exhausted by mutableStateOf(false)
        private set
    var showsChinese by mutableStateOf(preferences.getBoolean("feed.chinese", true))
        private set
    val speech = FeedSpeech(context, services.media)
    /**
     * Set by speech.onFinish only while the finished post is still current, and reset on every
     * move.
     */
    private var audioCompleted = false
    /**
     * Start of the current visible stretch in elapsedRealtime ms, or null while paused; resume and
     * autoplay treat null as not visible.
     */
    private var shownAt: Long? = null
    /**
     * Visible ms gathered from earlier stretches of the same post, added to by pause.
     */
    private var visibleBefore = 0L
    private var closed = false

    /**
     * fill runs while current is still null, so index is 0 and the refill is judged from the head
     * of the announced posts.
     */
    init {
        speech.onFinish = { id -> if (current == id) audioCompleted = true }
        queue = start.announced
        fill()
        current = queue.firstOrNull()?.id
    }

    fun toggleChinese() {
        showsChinese = !showsChinese
        preferences.edit().putBoolean("feed.chinese", showsChinese).apply()
    }

    val isEmpty get() = channels.values.none { it.status == FeedChannel.Status.live }
    val liveChannels get() = channels.values
        .filter { it.status == FeedChannel.Status.live }
        .sortedBy { it.id }
    val comingChannels get() = channels.values
        .filter { it.status == FeedChannel.Status.coming }
        .sortedBy { it.id }

    /** A channel asked for here has its first post lead the feed once it is live (announceOpenedChannels). */
    fun notifies(channel: FeedChannel) = preferences.getBoolean("feed.notify.${channel.id}", false)
    /**
     * Returns the new setting after storing it.
     */
    fun toggleNotify(channel: FeedChannel) = (!notifies(channel)).also {
        preferences.edit().putBoolean("feed.notify.${channel.id}", it).apply()
    }

    fun channel(of: FeedPost) = channels[of.channelId]
    fun isLiked(post: FeedPost) = post.id in profile.likes
    fun isSaved(post: FeedPost) = post.id in profile.saves
    fun isFollowing(channel: FeedChannel) = channel.id in profile.follows

    /**
     * The end page stands at the last post. When current is null or not in the queue, it is
     * treated as index 0.
     */
    private val index get() =
        if (current == END) queue.lastIndex else queue.indexOfFirst { it.id == current }.coerceAtLeast(0)

    /**
     * Refills only when fewer than 10 posts remain from the current one on: candidates already
     * queued are left out, and the ranker gets the last 30 queued posts as context and arranges up
     * to 15 more. Example: queue of 12 at index 4 leaves 8, so a refill runs.
     */
    private fun fill() {
        val position = index
        if (queue.size - position < 10) {
            val exclude = queue.map { it.id }.toSet()
            val states = targetStates
            val candidates = ranker.candidates(profile, today) { states[it] ?: TargetStatus.unknown }
                .filter { it.post.id !in exclude }
            queue = queue + ranker.arrange(
                candidates,
                queue.takeLast(30),
                15,
                profile,
                today,
                random,
            )
            // Judged after appending, so exhausted is true only when the ranker added nothing past
            // the current post.
            exhausted = queue.size <= position + 1
            prefetch()
        }
    }

    /**
     * Recomputes the learning day; a failure or an unchanged day ends the work quietly, and only a
     * new day reloads word states.
     */
    fun refreshDay() {
        scope.launch {
            val currentDay = runCatching {
                io { services.rules.learningDay(System.currentTimeMillis(), TimeZone.getDefault()) }
            }.getOrNull() ?: return@launch
            if (currentDay == today) return@launch
            today = currentDay
            refreshLearning()
        }
    }

    /**
     * Warms the next four posts from the current one: audio on IO, pictures on the main scope.
     */
    private fun prefetch() {
        val next = queue.drop(index).take(4)
        val media = services.media
        scope.launch(Dispatchers.IO) { media.prefetch(next.mapNotNull { it.audio }) }
        scope.launch { next.forEach { post -> Pictures.load(post.image, media) } }
    }

    fun show(id: String) {
        // Ignored after close and when the id is already current, so a repeated show does not end
        // the same post twice.
        if (closed || id == current) return
        val previous = current
        current = id
        moved(previous)
    }

    /**
     * The order matters: the previous post is ended with its timing before that timing is reset,
     * and speech stops before autoplay may start the new post.
     */
    private fun moved(previous: String?) {
        previous?.let { old -> queue.firstOrNull { it.id == old }?.let { end(it) } }
        visibleBefore = 0
        shownAt = SystemClock.elapsedRealtime()
        audioCompleted = false
        speech.stop()
        fill()
        refreshDay()
        autoplay()
    }

    private fun end(post: FeedPost) {
        val channel = channels[post.channelId] ?: return
        // Visible ms is the stored total plus the open stretch, if any; example: 1,200 ms before a
        // pause plus 800 ms since resume gives 2,000.
        val visible = visibleBefore + (shownAt?.let { SystemClock.elapsedRealtime() - it } ?: 0)
        profile = profile.viewed(post, channel, visible.toInt(), expectedMs(post), audioCompleted, today)
        saveProfile()
        val word = post.targetWordId
        val target = word?.let { targetStates[it] }
        // An exposure is recorded only while the Chinese text is shown, after at least one second,
        // for a target word whose status is known; failures to record are dropped.
        if (showsChinese && visible >= 1_000 && word != null && target != null && target != TargetStatus.unknown) {
            scope.launch {
                runCatching {
                    io {
                        services.store.record(
                            LearningEvent.Exposure(word, "feed"),
                            Instant.now(),
                        )
                    }
                }
            }
        }
    }

    fun resume() {
        // Does nothing while a stretch is already open, so double resume does not restart the
        // clock.
        if (closed || shownAt != null) return
        shownAt = SystemClock.elapsedRealtime()
        refreshDay()
        autoplay()
    }

    fun pause() {
        // Closes the open stretch into visibleBefore; the post keeps this total until it is ended.
        shownAt?.let { visibleBefore += SystemClock.elapsedRealtime() - it }
        shownAt = null
        speech.stop()
    }

    private val autoplays get() = preferences.getBoolean("autoplay", true)

    /**
     * Plays the current post only while it is visible and the autoplay preference is on.
     */
    private fun autoplay() {
        if (!autoplays || shownAt == null) return
        val post = current?.let { id -> queue.firstOrNull { it.id == id } } ?: return
        speak(post)
    }

    /**
     * Unlike autoplay(), does not check visibility; only the preference.
     */
    fun autoplay(post: FeedPost) {
        if (autoplays) speak(post)
    }

    fun toggleLike(post: FeedPost) {
        val channel = channel(post) ?: return
        profile = profile.setLiked(!isLiked(post), post, channel)
        saveProfile()
    }

    fun toggleSave(post: FeedPost) {
        val channel = channel(post) ?: return
        profile = profile.setSaved(!isSaved(post), post, channel)
        saveProfile()
    }

    fun toggleFollow(channel: FeedChannel) {
        profile = profile.setFollowing(!isFollowing(channel), channel)
        saveProfile()
    }

    /**
     * Keeps every post up to and including the current one, drops later posts of the hidden
     * channel and tops the queue up; if the current post itself belongs to that channel, moves to
     * the next post when one exists.
     */
    fun hide(channel: FeedChannel) {
        profile = profile.hide(channel, today)
        val currentIndex = index
        queue = queue.take(currentIndex + 1) + queue.drop(currentIndex + 1).filterNot { it.channelId == channel.id }
        saveProfile()
        fill()
        current?.let {
            if (queue.firstOrNull { post -> post.id == it }?.channelId == channel.id &&
                queue.size > currentIndex + 1
            ) {
                show(queue[currentIndex + 1].id)
            }
        }
    }

    fun speak(post: FeedPost) {
        val channel = channel(post) ?: return
        // A speak while this post is already speaking counts as a replay in the profile before it
        // starts again.
        if (speech.speaking == post.id) profile = profile.replayed(post, channel)
        speech.speak(post, channel.region)
    }

    /**
     * A post can be spoken from its own audio or, without it, from a French system voice.
     */
    fun canSpeak(post: FeedPost) = post.audio != null || speech.hasFrenchVoice

    /**
     * Loads the day and states for every known target plus those of queued posts, then drops later
     * posts whose word is due but not reviewed, so the feed does not show words waiting for
     * review.
     */
    fun refreshLearning() {
        scope.launch {
            val wanted = (targetStates.keys + queue.mapNotNull(FeedPost::targetWordId)).distinct()
            val result = runCatching {
                io {
                    val day = services.rules.learningDay(System.currentTimeMillis(), TimeZone.getDefault())
                    day to services.store.states(wanted)
                }
            }.getOrNull() ?: return@launch
            // The model may have closed during the IO work; its results are then discarded.
            if (closed) return@launch
            today = result.first
            targetStates = wanted.associateWith { status(result.second[it], today) }
            val currentIndex = queue.indexOfFirst { it.id == current }
            queue = queue.take(currentIndex + 1) + queue.drop(currentIndex + 1).filterNot {
                targetStates[it.targetWordId ?: ""] == TargetStatus.dueNotReviewed
            }
            if (queue.isNotEmpty()) fill()
        }
    }

    private fun saveProfile() {
        // Models created before the last forget() no longer write the profile.
        if (closed || generation != forgotten.get()) return
        val snapshot = json.encodeToString(FeedProfile.serializer(), profile)
        val target = profileFile(context)
        val token = generation
        writes.launch {
            if (token != forgotten.get()) return@launch
            runCatching {
                target.parentFile?.mkdirs()
                // Writes to a temporary file and renames it over the target, so a reader sees
                // either the old or the new full snapshot; if rename fails, the old file is
                // deleted and the rename tried again.
                val temporary = File(target.parentFile, target.name + ".tmp")
                temporary.writeText(snapshot)
                if (!temporary.renameTo(target)) {
                    target.delete()
                    temporary.renameTo(target)
                }
            }
        }
    }

    /**
     * Values computed on IO by load for the constructor.
     */
    internal class Start(
        val channels: List<FeedChannel>,
        val ranker: FeedRanker,
        val profile: FeedProfile,
        val today: Int,
        val targetStates: Map<String, TargetStatus>,
        val announced: List<FeedPost>,
        val generation: Int,
    )

    /**
     * Pauses first so the open visible stretch is closed and speech stops before the model stops
     * saving and its scope is cancelled; writes already queued on the shared writer still run.
     */
    internal fun close() {
        pause()
        closed = true
        speech.release()
        scope.cancel()
    }

    companion object {
        /**
         * Each content or store read falls back to an empty or default value on failure, so a feed
         * always loads. The profile and generation are read together on the writer, after any
         * queued write or delete.
         */
        suspend fun load(services: AppModel.Services, context: Context): FeedModel {
            val start = withContext(Dispatchers.IO) {
                val channels = runCatching { services.content.feedChannels() }.getOrDefault(emptyList())
                val posts = runCatching { services.content.feedPosts() }.getOrDefault(emptyList())
                val targets = posts.mapNotNull(FeedPost::targetWordId).distinct()
                // Vocabulary holds only target words whose seq is at most 2,000.
                val vocabulary = runCatching { services.content.words(targets) }
                    .getOrDefault(emptyList())
                    .filter { it.seq <= 2_000 }
                    .mapTo(mutableSetOf()) { it.id }
                val (generation, profile) = withContext(writer) { forgotten.get() to loadProfile(context) }
                val day = runCatching {
                    services.rules.learningDay(System.currentTimeMillis(), TimeZone.getDefault())
                }.getOrDefault(0)
                val states = runCatching { services.store.states(targets) }.getOrDefault(emptyMap())
                Start(
                    channels,
                    FeedRanker(channels, posts, vocabulary),
                    profile,
                    day,
                    targets.associateWith { status(states[it], day) },
                    announceOpenedChannels(services, context, channels, profile),
                    generation,
                )
            }
            return FeedModel(services, context, start)
        }

        /**
         * Picks live channels the user asked to be notified about and not yet announced; a channel
         * is marked announced once its posts load, even when its first post was already seen and
         * so is not returned.
         */
        private fun announceOpenedChannels(
            services: AppModel.Services,
            context: Context,
            channels: List<FeedChannel>,
            profile: FeedProfile,
        ): List<FeedPost> {
            val preferences = context.getSharedPreferences("ouimot", Context.MODE_PRIVATE)
            return channels
                .sortedBy(FeedChannel::id)
                .filter {
                    it.status == FeedChannel.Status.live &&
                        preferences.getBoolean("feed.notify.${it.id}", false) &&
                        !preferences.getBoolean("feed.announced.${it.id}", false)
                }
                .mapNotNull { channel ->
                    runCatching { services.content.feedPosts(channel.id) }
                        .getOrNull()
                        ?.also { preferences.edit().putBoolean("feed.announced.${channel.id}", true).apply() }
                        ?.firstOrNull()
                        ?.takeIf { profile.seen[it.id] == null }
                }
                // Channels with the highest id come first.
                .reversed()
        }

        fun profileFile(context: Context) =
            File(File(context.filesDir, "user"), "feed-profile.json")

        /**
         * Later models read the new generation; the file is deleted now and again on the writer,
         * after any write that was already running.
         */
        fun forget(context: Context) {
            forgotten.incrementAndGet()
            val file = profileFile(context)
            file.delete()
            writes.launch { file.delete() }
        }

        /**
         * A missing or unreadable file yields an empty FeedProfile.
         */
        private fun loadProfile(context: Context): FeedProfile =
            runCatching {
                json.decodeFromString(FeedProfile.serializer(), profileFile(context).readText())
            }.getOrDefault(FeedProfile())

        const val END = "end"
        /**
         * Keys the serializer does not know are skipped instead of failing the load.
         */
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * One write at a time, in the order queued.
         */
        private val writer = Dispatchers.IO.limitedParallelism(1)
        /**
         * SupervisorJob keeps the write scope alive if one job fails.
         */
        private val writes = CoroutineScope(SupervisorJob() + writer)
        private val forgotten = AtomicInteger(0)

        private suspend fun <T> io(work: () -> T) = withContext(Dispatchers.IO) { work() }

        /**
         * Reading time estimate: 350 ms per word plus one second. Example: "Bonjour à tous" has 3
         * words, giving 2,050 ms; extra spaces add no words.
         */
        fun expectedMs(post: FeedPost) =
            post.fr.split(" ").count { it.isNotEmpty() } * 350 + 1_000

        /**
         * Checks run in order, with a track counting as due when its dueDay is above 0 and not
         * after the given day. Example with today 100: introduced on day 95, unseen today and a
         * track due on 99 gives dueNotReviewed; introduced on 95 with the nearest due day 103
         * gives recentlyLearned; introduced on 80 with highest stability 30 gives stable, below 21
         * learning.
         */
        fun status(state: WordState?, today: Int): TargetStatus {
            if (state == null || state.introducedDay <= 0) return TargetStatus.unknown
            val tracks = state.tracks.values
            return when {
                state.lastSeenDay < today && tracks.any { it.dueDay > 0 && it.dueDay <= today } ->
                    TargetStatus.dueNotReviewed
                today - state.introducedDay <= 7 && tracks.none { it.dueDay > 0 && it.dueDay <= today + 1 } ->
                    TargetStatus.recentlyLearned
                (tracks.mapNotNull { it.fsrs?.stability }.maxOrNull() ?: 0.0) < 21 -> TargetStatus.learning
                else -> TargetStatus.stable
            }
        }
    }
}
