package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

/**
 * Listening clip for a word.
 */
data class ListeningTrack(
    val itemId: String,
    val file: MediaFile,
    /** clip length in seconds. */
    val durationSeconds: Double,
    /** word↔audio alignment: each token with its time span. */
    val segments: List<Segment>,
) {

    @Serializable
    data class Segment(
        val role: String,
        val kind: String,
        val text: String,
        val start: Double,
        val duration: Double,
    )
}
