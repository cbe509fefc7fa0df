/*
 * Lists the kinds of spelling-judgement fault, each serialized under its rawValue, with a
 * companion lookup from a raw string back to its case.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 철자 판정 위반의 종류. */
@Serializable
enum class SpellingFault(val rawValue: String) {
    @SerialName("gender")
    gender("gender"),
    @SerialName("spelling")
    spelling("spelling"),
    @SerialName("accents")
    accents("accents"),
    @SerialName("other_word")
    otherWord("other_word"),
    @SerialName("blank")
    blank("blank");

    companion object {
        /**
         * Returns null when no case's rawValue matches, so an unknown string yields no fault
         * instead of throwing.
         */
        operator fun invoke(rawValue: String) = entries.firstOrNull { it.rawValue == rawValue }
    }
}
