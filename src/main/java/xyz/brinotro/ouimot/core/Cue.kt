package xyz.brinotro.ouimot.core

import kotlinx.serialization.Serializable

/** The kind of prompt a card is shown with. */
@Serializable
enum class Cue(val rawValue: String) {
    /**
     * Serialization uses the constant name while invoke uses rawValue; keep the two equal.
     */
    text("text"),
    audio("audio"),
    meaning("meaning"),
    sentence("sentence");

    companion object {
        /** The cue with this raw value, or null if there is none. */
        operator fun invoke(rawValue: String): Cue? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
