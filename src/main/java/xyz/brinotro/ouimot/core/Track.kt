/*
 * Lists four serializable tracks, each paired with a raw string that lookup matches exactly.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.Serializable

@Serializable
enum class Track(val rawValue: String) {
    recognition("recognition"),
    writing("writing"),
    cloze("cloze"),
    speaking("speaking");

    companion object {
        /**
         * Track("cloze") gives cloze; an unknown or differently cased string gives null.
         */
        operator fun invoke(rawValue: String): Track? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
