/*
 * Opens the sample content pack through Stores and checks ContentStore's lookups against its known
 * words, packs, search results, media and exam content, then shows that a pack whose meta table
 * holds a newer schema version or no content version is refused with ContentError.
 */
package xyz.brinotro.ouimot.content

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import xyz.brinotro.ouimot.app.platform.ContentPack
import xyz.brinotro.ouimot.db.Database
import xyz.brinotro.ouimot.testing.Stores

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentStoreTest {
    private val maison = "fr-996c8da3ca1c"

    @Test
    fun findsWordsPacksSearchResultsAndMedia() { Stores().use { s ->
        val c = s.content
        assertEquals("2026.12-sample", c.contentVersion)
        assertEquals(36, c.wordCount)
        val word = c.word(maison)!!
        assertEquals("maison" to true, word.fr to word.isCore)
        assertEquals("une", word.indefiniteArticle)
        assertEquals(listOf("clef"), c.word("fr-fb910ef7d45d")!!.aliases)
        // Lookup by ids keeps the requested order and drops the unknown id.
        assertEquals(listOf("fr-fb910ef7d45d", maison), c.words(listOf("fr-fb910ef7d45d", "nope", maison)).map { it.id })
        assertEquals(9, c.words(inPack = 1).size)
        // After seq 1 with limit 2 gives seqs 2 and 3, so the after value itself is left out.
        assertEquals(listOf(2, 3), c.words(after = 1, limit = 2).map { it.seq })
        assertEquals(listOf("daily", "daily", "work", "basics"), c.packs().map { it.category })
        // accent- and case-blind French, exact before prefix; Chinese too
        assertEquals("fenêtre", c.search("FENETRE").first().fr)
        assertEquals("chambre", c.search("cham").first().fr)
        assertTrue(c.search("家").any { it.id == maison })
        // A bare % matches no word.
        assertEquals(listOf<Word>(), c.search("%"))
        val picture = c.illustration(word)!!
        // The highlight is a range into the example sentence covering the word itself.
        assertEquals("maison", word.exampleFr.substring(picture.highlight!!))
        // The highlight's offsets count UTF-8 bytes, so an accent before or inside it shifts them.
        val key = c.word("fr-fb910ef7d45d")!!
        assertEquals("clé", key.exampleFr.substring(c.illustration(key)!!.highlight!!))
        assertEquals(MediaFile.Kind.illustration, picture.file.kind)
        assertEquals("maison", c.clozes(maison).first().answer)
        assertEquals(3, c.neighbours(word, 3).size)
    } }

    @Test
    fun findsExamThemesMissionsMocksAndItems() { Stores().use { s ->
        val c = s.content
        assertEquals(listOf("t-home", "t-work"), c.examThemes().map { it.id })
        val missions = c.examMissions()
        assertEquals(listOf("m-01-1", "m-01-3", "m-01-4"), missions.first { it.id == "m-01" }.journeyStepIds)
        // A mission with no journey gives an empty goal and an empty step list rather than null.
        assertEquals("" to listOf<String>(), c.examMission("m-02")!!.let { it.journeyGoalZh to it.journeyStepIds })
        val mock = c.examMocks().single()
        assertEquals(listOf(ExamSection.listening, ExamSection.reading, ExamSection.writing, ExamSection.oral), mock.parts.map { it.section })
        assertEquals(listOf("m-01-1", "m-01-2", "m-01-3", "m-01-4"), c.examItemInfos("m-01").map { it.id })
        // Reading training items come from more than one mission.
        assertEquals(listOf("m-01-3", "m-03-1"), c.examTrainingItemInfos(ExamSection.reading).map { it.id })
        assertEquals(16, c.allExamItemInfos().size)
        val item = c.examItem("m-01-1")!!
        assertEquals(ExamSection.lexical to "meaning_in_context", item.section to item.itemType)
        // The objective's correct option is one of the item's own options.
        assertTrue(item.options.any { it.id == item.objective!!.correctOptionId })
        assertTrue(c.examItem("m-03-2")!!.freeOutput!!.rubric.isNotEmpty())
        val track = c.listeningTrack("m-01-2")!!
        assertEquals(MediaFile.Kind.listening, track.file.kind)
        assertTrue(track.segments.isNotEmpty())
    } }

    @Test
    fun refusesAPackOfAnotherSchemaOrWithoutVersion() { Stores().use { s ->
        val source = ContentPack.install(RuntimeEnvironment.getApplication())
        for ((sql, message) in listOf(
            "UPDATE meta SET value = '2' WHERE key = 'schema_version'" to "newer version",
            "DELETE FROM meta WHERE key = 'content_version'" to "no version",
        )) {
            // Each case alters a fresh copy, so the installed pack stays intact and the two edits
            // never combine.
            val copy = File.createTempFile("pack", ".sqlite").also { source.copyTo(it, overwrite = true) }
            // The connection is closed before ContentStore opens the same file.
            Database.open(copy.path).use { it.execute(sql) }
            val refused = assertThrows(ContentError::class.java) { ContentStore(copy) }
            // The message names the reason for each case: newer version or no version.
            assertTrue(refused.message!!.contains(message))
        }
    } }
}
