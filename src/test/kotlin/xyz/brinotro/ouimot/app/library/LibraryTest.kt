package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.testing.StandIn
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.geometry.Offset
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.serialization.json.jsonPrimitive
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.stubs.AndroidKeyStoreStandIn
import xyz.brinotro.ouimot.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val standIn = StandIn()
    private val server get() = standIn.server


    private fun startedApp(): AppModel {
        val app = xyz.brinotro.ouimot.testing.startedApp()
        // Let the start's own account check finish, so it does not land after a sign-in below.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return app
    }

    @Test
    fun shelvesListTheSamplePacksByCategory() {
        val app = startedApp()
        val services = app.services!!
        val shelves = runBlocking { PackShelf.of(loadPacks(services)) }
        // Shelves follow the order in which categories first appear, and the first shelf lists its
        // two packs by slug.
        assertEquals(listOf("daily", "work", "basics"), shelves.map { it.key })
        assertEquals(listOf("chez-soi", "en-ville"), shelves[0].packs.map { it.slug })
        // findShelf for one key must return the same shelf as grouping the full list.
        assertEquals(shelves[1], runBlocking { findShelf(services, "work") })
        compose.setContent {
            CompositionLocalProvider(LocalApp provides app, LocalNavigator provides Navigator()) { LibraryView() }
        }
        // Waits for a shelf title, then checks that a pack title is on screen too.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("日常生活").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("城里").assertExists()
    }

    @Test
    fun searchInFrenchOrChineseFindsTheWord() = runBlocking {
        val services = startedApp().services!!
        // Both the French and the Chinese query must find the same word first; the query itself
        // serves as the failure message.
        for (text in listOf("maison", "房子")) assertEquals(text, "fr-996c8da3ca1c", loadWords(services, text).first().id)
        // A query that matches nothing gives an empty list, not an error.
        assertTrue(loadWords(services, "zzzz").isEmpty())
    }

    @Test
    fun packSwitchAndWordNotePersistAndReadBack() = runBlocking {
        val app = startedApp()
        val services = app.services!!
        // A word from pack 1 that is not a core word is chosen for the word switch and the note.
        val word = services.content.words(1).first { !it.isCore }
        // With pack = true the id is taken as a pack slug; without it, as a word id.
        setWriting(app, "chez-soi", true, pack = true)
        setWriting(app, word.id, true)
        assertTrue(loadPackPage(services, "chez-soi")!!.writesWholePack)
        assertFalse(loadPackPage(services, "en-ville")!!.writesWholePack)
        assertTrue(services.loadWordPage(word.id)!!.writes)
        // Turning the pack switch off clears writesWholePack for that pack only; the word's own
        // switch was set separately.
        setWriting(app, "chez-soi", false, pack = true)
        assertFalse(loadPackPage(services, "chez-soi")!!.writesWholePack)
        // saveNote returns true and stores the note trimmed, without the leading spaces and
        // trailing newline.
        assertTrue(saveNote(app, word.id, "  美颂：家里有歌  \n"))
        assertEquals("美颂：家里有歌", services.loadWordPage(word.id)!!.savedNote)
    }

    @Test
    fun shelfKeysStayUniqueWhenACategoryComesBack() = runBlocking {
        val p = loadPacks(startedApp().services!!)
        // daily, work, daily, basics: the second daily pack joins the first shelf
        val shelves = PackShelf.of(listOf(p[0], p[2], p[1], p[3]))
        assertEquals(listOf("daily", "work", "basics"), shelves.map { it.key })
        assertEquals(2, shelves[0].packs.size)
    }

    @Test
    fun categoryMenuShowsEveryShelf() {
        val titles = (1..5).map { "分类$it" }
        // Five titles are given and the last must be displayed, not merely present, so the menu
        // shows every shelf.
        compose.setContent { BarMenu(true, {}, titles, {}) }
        compose.onNodeWithText("分类5").assertIsDisplayed()
    }

    @Test
    fun reportReachesTheServer() {
        val app = startedApp()
        val email = "lea@example.org"
        runBlocking {
            assertNull(app.sendEmailCode(email))
            assertNull(app.signInWithEmail(email, server.code(email)!!))
        }
        val word = app.services!!.content.word("fr-996c8da3ca1c")!!
        compose.setContent {
            CompositionLocalProvider(LocalApp provides app, LocalNavigator provides Navigator()) {
                // The report is sent with the id report-1, so the server's copy can be matched by
                // id, word id and kind.
                FeedbackView(word, "report-1", rememberCoroutineScope(), {}, {})
            }
        }
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(20_000) { server.feedback(email).isNotEmpty() }
        val sent = server.feedback(email).single()
        assertEquals(listOf("report-1", word.id, "meaning"), listOf("id", "wordId", "kind").map { sent[it]!!.jsonPrimitive.content })
        // runCatching turns a failed assertExists into another polling round until the thanks text
        // appears.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("收到了，谢谢。").assertExists() }.isSuccess }
    }

    @Test
    fun theReportSheetClosesOnBackAndOnATapOutsideIt() {
        val app = startedApp()
        lateinit var back: OnBackPressedDispatcher
        compose.setContent {
            // The dispatcher is captured during composition so the test can send Back on the UI
            // thread.
            back = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
            CompositionLocalProvider(LocalApp provides app, LocalNavigator provides Navigator()) { WordRoute("fr-996c8da3ca1c").Content() }
        }
        val sheet = "报告会发到服务器，需要先登录。"
        // Each call scrolls to and taps the report entry, waits for the sheet text, runs how, then
        // waits for that text to vanish; it runs twice, so the first close must leave the entry
        // usable again.
        fun closes(how: () -> Unit) {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("报告这个词条的问题").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("报告这个词条的问题").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText(sheet).fetchSemanticsNodes().isNotEmpty() }
            how()
            compose.waitUntil(10_000) { compose.onAllNodesWithText(sheet).fetchSemanticsNodes().isEmpty() }
        }
        closes { compose.runOnUiThread { back.onBackPressed() } }
        // The tap lands one pixel in from the root's bottom-left corner, a point the test treats
        // as outside the sheet.
        closes { compose.onRoot().performTouchInput { click(Offset(1f, bottom - 1f)) } }
    }
}
