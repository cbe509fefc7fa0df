package xyz.brinotro.ouimot.core

import kotlinx.serialization.Serializable

/**
 * One review and the payload written for it.
 */
data class ReviewRecord(
    val track: Track,
    val grade: Grade,
    val phase: Phase = Phase.learn,
    val placement: Boolean = false,
    val cue: Cue,
    val answer: AnswerKind,
    val hints: List<Hint> = emptyList(),
    val input: String? = null,        // what the user typed, capped at 200 in the payload
    val match: String? = null,        // form match that ranked the grade
    val cloze: Int? = null,           // blank number for cloze cards, else null
    val faults: List<SpellingFault> = emptyList(),   // spelling fault classes of the answer
    val synonyms: List<String> = emptyList(),        // same-meaning answers, capped at 5 in the payload
    val shownAt: Long? = null,        // when the card was shown
    val tookMs: Int? = null,
    val session: String? = null,      // session id the review belonged to
) {
    /** Hints touched, or the answer given up. */
    val assisted: Boolean get() = hints.isNotEmpty() || answer == AnswerKind.gaveUp

    /** The record as JSON values; optional fields appear only when set. */
    val payload: Map<String, JSONValue>
        get() {
            // Insertion-ordered map, so the six always-present keys come first, then optional ones
            // in the order below. A new map is built on every read.
            val p = linkedMapOf<String, JSONValue>(
                "track" to JSONValue.String(track.rawValue),
                "grade" to JSONValue.String(grade.rawValue),
                "assisted" to JSONValue.Bool(assisted),
                "phase" to JSONValue.String(phase.rawValue),
                "cue" to JSONValue.String(cue.rawValue),
                "answer" to JSONValue.String(answer.rawValue)
            )
            if (placement) p["placement"] = (JSONValue.Bool(true))     // written only when true
            // An empty hints list writes no key, so a missing "hints" means none were touched;
            // faults behave the same way.
            if (hints.isNotEmpty()) p["hints"] = (JSONValue.Array(hints.map { JSONValue.String(it.rawValue) }))
            input?.let { p["input"] = (JSONValue.String(it.swiftPrefix(200))) }
            match?.let { p["match"] = (JSONValue.String(it)) }
            cloze?.let { p["cloze"] = (JSONValue.Number(it)) }
            if (faults.isNotEmpty()) p["faults"] = (JSONValue.Array(faults.map { JSONValue.String(it.rawValue) }))
            // Beyond the five-item cap, each synonym is also cut to 200, matching input.
            if (synonyms.isNotEmpty()) p["synonyms"] = (JSONValue.Array(synonyms.take(5).map { JSONValue.String(it.swiftPrefix(200)) }))
            shownAt?.let { p["shownAt"] = (JSONValue.Number(it)) }
            tookMs?.let { p["tookMs"] = (JSONValue.Number(it)) }
            session?.let { p["session"] = (JSONValue.String(it)) }
            return p
        }

    @Serializable
    enum class Phase(val rawValue: String) {
        /**
         * These raw strings are what the payload's "phase" field holds.
         */
        learn("learn"), check("check");

        companion object {
            /**
             * Lets Phase("check") look up by raw value; an unknown string gives null rather than
             * throwing.
             */
            operator fun invoke(rawValue: String): Phase? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}
