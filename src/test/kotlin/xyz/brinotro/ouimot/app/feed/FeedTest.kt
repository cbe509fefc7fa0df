/*
 * Exercises FeedModel on the bundled content: ranking through FeedRanker as likes and hides change
 * the profile, saving and forgetting the profile file, the end page once every post is shown,
 * read-aloud through Robolectric's TextToSpeech shadow, and two Compose screens, the word sheet
 * and the channel directory. Each test starts the app through startedApp after Host.install, with
 * ouimot.server pointing where nothing answers, and closes the models it loads. Loads go through
 * runBlocking, except where the test mirrors FeedView and lets FeedModels.prepare load on the
 * looper the test drives.
 */
package xyz.brinotro.ouimot.app.feed

import xyz.brinotro.ouimot.testing.startedApp
import xyz.brinotro.ouimot.testing.until
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowTextToSpeech
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.feedPosts
import xyz.brinotro.ouimot.feed.FeedProfile
import xyz.brinotro.ouimot.feed.FeedRanker
import xyz.brinotro.ouimot.feed.TargetStatus
import xyz.brinotro.ouimot.testing.Host

/** The 日常 feed on the bundled content (2 live channels, 4 posts each); no server answers, so no clip is ever cached. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Read through a getter, so the application is fetched at each use rather than when the test
     * instance is built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun up() {
        Host.install()
        // Set before every test so no model load reaches a real server; down clears it again.
        System.setProperty("ouimot.server", "http://127.0.0.1:9/")
    }

    @After fun down() { System.clearProperty("ouimot.server") }

    private fun started(): AppModel = startedApp()

    @Test
    fun likingRanksAChannelAheadAndHidingDropsIt() {
        val services = started().services!!
        val model = runBlocking { FeedModel.load(services, context) }
        val posts = services.content.feedPosts()
        val ranker = FeedRanker(model.channels.values.toList(), posts)
        val day = services.rules.learningDay(System.currentTimeMillis(), TimeZone.getDefault())
        // Recomputes the ranking from the model's current profile with every target status unknown
        // and returns the channel ids in order, so calling it after each change shows that
        // change's effect.
        fun order() = ranker.candidates(model.profile, day) { TargetStatus.unknown }.map { it.channel.id }
        // On a fresh profile channel 1 ranks ahead of 2, and the queue already holds posts from
        // both.
        assertEquals(listOf(1, 2), order())
        assertEquals(setOf(1, 2), model.queue.map { it.channelId }.toSet())
        val work = posts.first { it.channelId == 2 }
        // Liking a single post of channel 2 is enough to lift that channel above channel 1.
        model.toggleLike(work)
        assertTrue(model.isLiked(work))
        assertEquals(listOf(2, 1), order())
        // Hiding drops the channel from the candidates, and the profile keeps it hidden until the
        // learning day 30 days on.
        model.hide(model.channels.getValue(2))
        assertEquals(listOf(1), order())
        assertEquals(day + 30, model.profile.hiddenChannels[2])
        // Only the part of the queue after the current post has to be free of channel 2; posts
        // already passed may stay.
        val at = model.queue.indexOfFirst { it.id == model.current }
        assertTrue(model.queue.drop(at + 1).none { it.channelId == 2 })
        model.close()
    }

    @Test
    fun theProfileSurvivesAReloadAndForgetClearsIt() {
        val services = started().services!!
        val model = runBlocking { FeedModel.load(services, context) }
        val post = services.content.feedPosts().first()
        model.toggleLike(post)
        model.toggleSave(post)
        model.toggleFollow(model.channel(post)!!)
        // The Chinese toggle is stored with the rest of the profile and is read back as false
        // after the reload.
        model.toggleChinese()
        val again = runBlocking { FeedModel.load(services, context) }
        // A second load from the same files must yield an equal profile, likes and follows
        // included.
        assertEquals(model.profile, again.profile)
        assertEquals(setOf(post.id), again.profile.likes)
        assertEquals(setOf(post.channelId), again.profile.follows)
        // The profile lives under the app's files directory at user/feed-profile.json.
        assertTrue(FeedModel.profileFile(context).path.endsWith("files/user/feed-profile.json"))
        assertEquals(false, again.showsChinese)
        FeedModel.forget(context)
        // After forget, a new load starts from the default FeedProfile.
        assertEquals(FeedProfile(), runBlocking { FeedModel.load(services, context) }.profile)
        model.close(); again.close()
    }

    @Test
    fun theEndPageStaysOnceEveryPostIsSeen() {
        val model = runBlocking { FeedModel.load(started().services!!, context) }
        // Every queued post is shown, and then the END page, which must leave the model exhausted.
        model.queue.forEach { model.show(it.id) }
        // The pager keeps its end page only while the model stays exhausted on it.
        model.show(FeedModel.END)
        assertTrue(model.exhausted)
        model.close()
    }

    @Test
    fun readAloudSpeaksThroughTextToSpeechWhenNoClipIsCached() {
        // Two French voices, France and Canada, are registered before start so the engine can pick
        // one per post.
        ShadowTextToSpeech.addVoice(Voice("fr-FR", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("fr-CA", Locale.CANADA_FRENCH, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val services = started().services!!
        val model = runBlocking { FeedModel.load(services, context) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test calls the init listener with SUCCESS itself, after which the model's French
        // voice check can pass.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        until("French voice") { model.speech.hasFrenchVoice }
        for ((post, locale) in services.content.feedPosts().filter { it.audio != null }
            .map { it to if (it.channelId == 2) Locale.CANADA_FRENCH else Locale.FRANCE }) {
            assertTrue(model.canSpeak(post))
            model.speak(post)
            assertEquals(post.id, model.speech.speaking)
            until("spoken ${post.id}") { tts.lastSpokenText == post.fr }
            assertEquals(locale, tts.currentVoice.locale)
            // QUEUE_FLUSH means each speak replaces whatever the engine still had queued.
            assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        }
        model.close()
    }

    @Test
    fun tappingTheSentenceOpensTheWordSheet() {
        val app = started()
        // As FeedView's effect does, so that the load runs on the looper the test drives.
        FeedModels.prepare(app.services!!, app.feedEpoch, context)
        until("feed") { FeedModels.model?.queue?.isNotEmpty() == true }
        compose.setContent {
            CompositionLocalProvider(LocalApp provides app, LocalNavigator provides Navigator()) { FeedView {} }
        }
        // The queue is checked again inside Compose before the first post's sentence is looked up.
        compose.waitUntil(30_000) { FeedModels.model?.queue?.isNotEmpty() == true }
        val post = FeedModels.model!!.queue.first()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(post.fr).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(post.fr).performClick()
        val word = app.services!!.content.word(post.targetWordId!!)!!
        // Tapping the sentence opens the sheet for the post's target word, recognised by that
        // word's French example appearing as part of a node's text.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(word.exampleFr, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aComingChannelAskedForInTheDirectoryLeadsTheFeedOnceLive() {
        val services = started().services!!
        val model = runBlocking { FeedModel.load(services, context) }
        // The directory is opened on the loaded model with callbacks that do nothing.
        compose.setContent { ChannelDirectoryView(model, {}) {} }
        compose.onNodeWithText("乡村周末").performClick()
        // Tapping the coming channel's name records a notify request for channel 3.
        assertTrue(model.notifies(model.channels.getValue(3)))
        // A content update opens the channel with one post.
        val post = services.content.feedPosts(2).last()
        // The content database is edited in place: channel 3 becomes live and the last post of
        // channel 2 moves into it, as a content update would.
        SQLiteDatabase.openDatabase(File(context.noBackupFilesDir, "content/content.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE feed_channels SET status = ? WHERE id = ?", arrayOf<Any>("live", 3))
            it.execSQL("UPDATE feed_posts SET channel_id = ? WHERE id = ?", arrayOf<Any>(3, post.id))
        }
        val opened = runBlocking { FeedModel.load(services, context) }
        // A fresh load puts the new channel's post at the head of the queue, since the profile
        // asked to be told about it.
        assertEquals(post.id, opened.queue.first().id)
        assertEquals(3, opened.queue.first().channelId)
        model.close(); opened.close()
    }
}
