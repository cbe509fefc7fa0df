package xyz.brinotro.ouimot.rules

import java.time.Instant
import java.util.TimeZone

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runs the rules bundle (`rules.bundle.js`) through its bridge
 * (`rules-bridge.js`) behind a native handle. Every call names a bridge
 * function and passes its arguments as a JSON array; the answer comes back
 * as JSON.
 *
 * Dates cross the bridge as learning-day numbers and instants as Unix
 * milliseconds in doubles.
 */
class RulesEngine(bundle: ByteArray, bridge: ByteArray) : AutoCloseable {

    /** Serialises every touch of the native handle: each call and the close. */
    private val lock = Any()

    /**
     * Zero means no open handle, either because opening failed or because close has run; it is
     * only read or written while holding lock.
     */
    private var handle: Long = 0

    val rulesVersion: Int

    init {
        // A single slot the native open can fill with an error message in UTF-8 when it returns
        // zero.
        val errors = arrayOfNulls<ByteArray>(1)
        handle = NativeRules.open(bundle, bridge, errors)
        if (handle == 0L) {
            throw RulesException("the rules bundle failed to load: ${errors[0]?.toString(Charsets.UTF_8) ?: "unknown"}")
        }
        // The handle must already be set, because this is the first bridge call and it runs during
        // construction.
        rulesVersion = try {
            judgement("rulesVersion", JsonArray(emptyList())).jsonPrimitive.int
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    /**
     * One call into the bundle: [name] on the bridge, [arguments] as JSON
     * values in order. The bridge answers with one byte of status and the
     * rest as JSON; a non-zero status comes back as a thrown [RulesException].
     */
    private fun judgement(name: String, arguments: JsonArray): JsonElement {
        // Only the native call is held under the lock; decoding and parsing the answer happen
        // outside it.
        val answer = synchronized(lock) {
            val engine = handle
            check(engine != 0L) { "the rules engine is closed" }
            NativeRules.call(engine, name.toByteArray(Charsets.UTF_8), arguments.toString().toByteArray(Charsets.UTF_8))
        }
        // The answer must be at least one byte long. Byte 0 is the status and the rest is UTF-8
        // JSON.
        val body = String(answer, 1, answer.size - 1, Charsets.UTF_8)
        if (answer[0].toInt() != 0) {
            throw RulesException("$name failed: $body")
        }
        return Json.parseToJsonElement(body)
    }

    /**
     * Only String, Int, Long and Double are accepted, so callers pass "" where they mean no value.
     * Anything else throws before the bridge is reached.
     */
    private fun arguments(vararg values: Any): JsonArray = buildJsonArray {
        for (value in values) {
            when (value) {
                is String -> add(value)
                is Int -> add(value)
                is Long -> add(value)
                is Double -> add(value)
                else -> throw IllegalArgumentException("not a value the bridge takes: $value")
            }
        }
    }

    /**
     * Only a JSON string is accepted here; a number, boolean, object or null answer is thrown as a
     * RulesException.
     */
    private fun text(name: String, vararg values: Any): String =
        (judgement(name, arguments(*values)) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?: throw RulesException("$name returned nothing")

    fun emptyWordState(): String = text("emptyWordState")
    fun replayWord(eventsJSON: String, resetKeyJSON: String? = null): String =
        text("replayWord", eventsJSON, resetKeyJSON ?: "")

    fun applyLocal(stateJSON: String, eventJSON: String): String =
        text("applyLocal", stateJSON, eventJSON)

    /** The card state from the events since [baseJSON], or null when the
     *  bridge answers with an empty string. */
    fun rebuildLocal(baseJSON: String?, eventsJSON: String): String? =
        text("rebuildLocal", baseJSON ?: "", eventsJSON).ifEmpty { null }

    /**
     * A string answer is refused even when it reads "true"; only a bare JSON boolean counts.
     */
    @Throws(RulesException::class)
    fun isEligible(stateJSON: String, track: String, today: Int, nowMs: Double): Boolean =
        ((judgement(
            "isEligible",
            arguments(stateJSON, track, today, nowMs),
        ) as? JsonPrimitive)
            ?.takeUnless(JsonPrimitive::isString)
            ?.boolean
                ?: throw RulesException("isEligible returned nothing"))

    /** The track to show, or null when the bridge names none. */
    fun chooseTrack(stateJSON: String, tracks: List<String>, today: Int, nowMs: Double): String? =
        text(
            "chooseTrack",
            stateJSON,
            buildJsonArray { tracks.forEach { add(it) } }.toString(),
            today,
            nowMs,
        ).ifEmpty { null }

    data class Candidate(val wordId: String, val stateJSON: String, val tracks: List<String>)

    data class Choice(
        val wordId: String,
        val track: String,
        val retry: Boolean,
        val dueDay: Int,
        val lastReviewDay: Int,
    )

    /** The track choice for a whole batch of words in a single call. */
    fun chooseTracks(candidates: List<Candidate>, today: Int, nowMs: Double): List<Choice> {
        /**
         * With no candidates the bridge is never called, so this still returns after close.
         */
        if (candidates.isEmpty()) return emptyList()
        val list = buildJsonArray {
            candidates.forEach { candidate ->
                addJsonObject {
                    put("wordId", candidate.wordId)
                    // The state goes in as a JSON string holding JSON text, not as a nested
                    // object.
                    put("state", candidate.stateJSON)
                    put("tracks", buildJsonArray { candidate.tracks.forEach { add(it) } })
                }
            }
        }
        /**
         * The bridge answers with a string that itself holds JSON, so it is parsed a second time
         * here.
         */
        return Json.parseToJsonElement(text("chooseTracks", list.toString(), today, nowMs))
            .jsonArray
            .map { item ->
                val row = item.jsonObject
                // Every row must carry all five keys; a missing key makes getValue throw.
                Choice(
                    row.getValue("wordId").jsonPrimitive.content,
                    row.getValue("track").jsonPrimitive.content,
                    row.getValue("retry").jsonPrimitive.boolean,
                    row.getValue("dueDay").jsonPrimitive.int,
                    row.getValue("lastReviewDay").jsonPrimitive.int,
                )
            }
    }

    /** Recall probability per (stability, last-review day) pair, asked in
     *  one call. */
    fun recallProbabilities(cards: List<Pair<Double, Int>>, today: Int): List<Double> {
        if (cards.isEmpty()) return emptyList()
        val pairs = buildJsonArray {
            // Each pair is sent as [stability, lastReviewDay], with the day as a double.
            cards.forEach { (stability, lastReviewDay) -> add(buildJsonArray { add(stability); add(lastReviewDay.toDouble()) }) }
        }
        return Json.parseToJsonElement(text("recallProbabilities", pairs.toString(), today))
            .jsonArray.map { it.jsonPrimitive.double }
    }

    fun learningDay(atMs: Long, timeZone: TimeZone = TimeZone.getDefault()): Int {
        // This is the offset in force at that instant, daylight saving included; at UTC+2 it is
        // 7,200,000.
        val offsetMs = timeZone.getOffset(atMs)
        return judgement(
            "learningDay",
            arguments(atMs.toDouble(), offsetMs.toDouble()),
        ).jsonPrimitive.int
    }

    /**
     * Calling close again does nothing. Any call after close fails the closed check.
     */
    override fun close() {
        synchronized(lock) {
            if (handle != 0L) {
                NativeRules.close(handle)
            }
            handle = 0
        }
    }

    companion object {
        @Throws(RulesException::class)
        private fun bundledRead(name: String): ByteArray {
            // The name is looked up at the classpath root.
            return RulesEngine::class.java.getResourceAsStream("/$name")?.use { it.readBytes() }
                ?: throw RulesException("$name is missing from the app")
        }

        @Throws(RulesException::class)
        fun bundled(): RulesEngine =
            RulesEngine(bundledRead("rules.bundle.js"), bundledRead("rules-bridge.js"))

        /** An instant as the bridge speaks of one: Unix milliseconds,
         *  rounded half-up to the millisecond. Floored division keeps
         *  instants before the epoch rounding the same way. */
        fun milliseconds(of: Instant): Long =
            Math.floorDiv(of.epochSecond * 1_000_000_000L + of.nano + 500_000L, 1_000_000L)
    }
}
