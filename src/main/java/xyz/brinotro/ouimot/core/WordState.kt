/*
 * Holds one word's remembered schedule per track and rebuilds it from JSON text through
 * WordStateSerializer, which only reads.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One word's whole memory, its schedule on each track. */
@Serializable(with = WordStateSerializer::class)
data class WordState(
    val rulesVersion: Int,
    val lastSeenDay: Int,
    val known: Boolean,
    val introducedDay: Int,
    val tracks: Map<String, CardState>,
) {
    /**
     * Looks up by the track's rawValue; null when this word has no card on that track.
     */
    fun card(track: Track): CardState? = tracks[track.rawValue]

    companion object {
        operator fun invoke(json: String): WordState = Json.decodeFromString(serializer(), json)
    }
}
