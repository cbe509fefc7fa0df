/*
 * Tests the bundled RulesEngine, a JavaScript rules library called from Kotlin: its learning-day
 * clock, how it rebuilds a word's state from a JSON array of stored events, how it picks due
 * tracks and recall probabilities, and how it refuses bad scripts and use after close. Events are
 * built as JSON strings, and rebuilt states are wrapped in WordState for the assertions.
 */
package xyz.brinotro.ouimot.rules

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.core.WordState

class RulesEngineTest {
    private val day = 20620

    /**
     * Epoch milliseconds of 10:00 UTC plus the given minutes on the given epoch day, as 36_000_000
     * ms is ten hours; for example at(1, 1) = 86_400_000 + 36_000_000 + 60_000 = 86_460_000.
     */
    private fun at(day: Int, minute: Int = 0): Long = day * 86_400_000L + 36_000_000L + minute * 60_000L

    /** One stored event as UserStore.rebuild passes it. */
    private fun event(id: String, type: String, day: Int, data: String, minute: Int = 0) =
        """{"day":$day,"id":"$id","occurredAt":${at(day, minute)},"seq":1,"stream":"s","type":"$type","wordId":"w","data":$data}"""

    /**
     * A review event whose data carries track and grade; extra is spliced in before track, so it
     * has to begin with a comma, as the placement flag below does.
     */
    private fun review(id: String, track: String, grade: String, day: Int, minute: Int = 0, extra: String = "") =
        event(id, "review", day, """{"answer":"self","assisted":false,"cue":"text","grade":"$grade","phase":"learn"$extra,"track":"$track"}""", minute)

    private fun RulesEngine.rebuilt(vararg events: String): WordState =
        WordState(rebuildLocal(null, events.joinToString(",", "[", "]"))!!)

    @Test
    fun learningDayTurnsAtFourLocalAcrossDaylightSaving() = RulesEngine.bundled().use { rules ->
        val paris = TimeZone.getTimeZone("Europe/Paris")
        // 03:59:59.999 and 04:00 local, in summer time (UTC+2) and in winter time (UTC+1)
        for ((before, after) in listOf("2026-07-01T01:59:59.999Z" to "2026-07-01T02:00:00Z", "2026-01-15T02:59:59.999Z" to "2026-01-15T03:00:00Z")) {
            // The instant at 04:00 local must fall on a learning day one greater than the instant
            // one millisecond earlier, under both the summer and the winter offset.
            val turned = rules.learningDay(Instant.parse(after).toEpochMilli(), paris)
            assertEquals(turned - 1, rules.learningDay(Instant.parse(before).toEpochMilli(), paris))
        }
        // hour by hour over the spring and autumn changes, the day agrees with SettingsView.learningDate
        for (start in listOf("2026-03-27T00:00:00Z", "2026-10-23T00:00:00Z")) {
            // 96 hours from each start covers the weekend on which the clocks change.
            for (hour in 0 until 96) {
                val instant = Instant.parse(start).plusSeconds(hour * 3600L)
                // Reference date: Paris local time moved back four hours, so times before 04:00
                // count toward the previous date.
                val date = LocalDateTime.ofInstant(instant, ZoneId.of("Europe/Paris")).minusHours(4).toLocalDate()
                assertEquals(date.toEpochDay().toInt(), rules.learningDay(instant.toEpochMilli(), paris))
            }
        }
    }

    @Test
    fun rebuildLocalSchedulesGraduatesAndHonoursCorrections() = RulesEngine.bundled().use { rules ->
        assertNull(rules.rebuildLocal(null, "[]"))
        val introduced = event("i", "word_introduced", day, "{}")
        val first = review("r1", "recognition", "good", day, 1)
        // A good answer on the day of the first one keeps the card learning, due the next day.
        val sameDay = rules.rebuilt(introduced, first).card(Track.recognition)!!
        assertFalse(sameDay.isGraduated)
        assertEquals(day + 1, sameDay.dueDay)

        val good = rules.rebuilt(introduced, first, review("r2", "recognition", "good", day + 1))
        val card = good.card(Track.recognition)!!
        assertEquals(day, good.introducedDay)
        assertEquals(day + 1, good.lastSeenDay)
        assertTrue(card.isGraduated)
        assertTrue(card.fsrs!!.stability > sameDay.fsrs!!.stability)
        // The due day is the last review day plus the stability rounded to whole days; a stability
        // of 2.6, say, would give day + 1 + 3.
        assertEquals(day + 1 + Math.round(card.fsrs.stability).toInt(), card.dueDay)
        assertEquals(2, card.attempts)

        // A miss the next day lapses into practice with a retry ten minutes later ...
        val miss = review("r2", "recognition", "again", day + 1)
        val missed = rules.rebuilt(introduced, first, miss).card(Track.recognition)!!
        assertFalse(missed.isGraduated)
        assertTrue(missed.needsPractice)
        // dueAt is an instant, not a day: the miss at at(day + 1) plus 600_000 ms, which is ten
        // minutes.
        assertEquals(at(day + 1) + 600_000L, missed.dueAt)
        // ... unless a correction accepts the answer, which then counts as good.
        val correction = event("c", "review_correction", day + 1, """{"grade":"good","target":"r2"}""")
        // The corrected history rebuilds to the very state of the plain good answer, so the
        // correction replaces the miss rather than adding to it.
        assertEquals(good, rules.rebuilt(introduced, first, miss, correction))
    }

    @Test
    fun chooseTracksOffersDueWordsOnlyOneRowEach() = RulesEngine.bundled().use { rules ->
        val due = rules.rebuildLocal(null, "[${review("a1", "recognition", "good", day)},${review("a2", "writing", "good", day, 5)}]")!!
        val placed = rules.rebuildLocal(null, "[${review("b1", "writing", "good", day, extra = ",\"placement\":true")}]")!!
        val retry = rules.rebuildLocal(null, "[${review("c1", "recognition", "again", day)}]")!!
        val candidates = listOf(
            RulesEngine.Candidate("a", due, listOf("recognition", "writing")),
            RulesEngine.Candidate("b", placed, listOf("recognition", "writing")),
            RulesEngine.Candidate("c", retry, listOf("recognition")),
        )
        // Plans for the next day at its 10:00 instant, given once more as a Double.
        val choices = rules.chooseTracks(candidates, day + 1, at(day + 1).toDouble())
        // the retry comes first; the placed word is not due for two weeks
        assertEquals(listOf("c" to true, "a" to false), choices.map { it.wordId to it.retry })
        assertEquals(day + 1, choices[1].dueDay)
        assertTrue(rules.isEligible(due, "writing", day + 1, at(day + 1).toDouble()))
        assertFalse(rules.isEligible(placed, "writing", day + 1, at(day + 1).toDouble()))
    }

    @Test
    fun recallProbabilitiesFallWithTime() = RulesEngine.bundled().use { rules ->
        val p = rules.recallProbabilities(listOf(5.0 to day, 5.0 to day - 5, 5.0 to day - 30, 50.0 to day - 30), day)
        // A card seen today recalls with probability 1, and with stability 5 it is 0.9 after five
        // days, so stability is the interval at which recall falls to 90%.
        assertEquals(1.0, p[0], 1e-9)
        assertEquals(0.9, p[1], 1e-9)
        // After thirty days the low-stability card is below its own five-day value and below the
        // card with stability 50.
        assertTrue(p[2] < p[1] && p[2] < p[3])
    }

    @Test
    fun unknownCallsFailedLoadsAndClosedEnginesAreRefused() {
        val bundle = RulesEngine::class.java.getResourceAsStream("/rules.bundle.js")!!.readBytes()
        // A script that defines only rulesVersion loads, but calling a function it lacks throws a
        // RulesException whose message begins with the name of that call.
        val bare = RulesEngine(bundle, "function rulesVersion() { return 1; }".toByteArray())
        assertTrue(assertThrows(RulesException::class.java) { bare.emptyWordState() }.message!!.startsWith("emptyWordState failed"))
        bare.close()
        // A script with a syntax error fails in the constructor itself.
        assertThrows(RulesException::class.java) { RulesEngine(bundle, "function (".toByteArray()) }
        val rules = RulesEngine.bundled()
        rules.close()
        // A second close does not throw, but any call after close throws IllegalStateException.
        rules.close()
        assertThrows(IllegalStateException::class.java) { rules.learningDay(0L) }
    }
}
