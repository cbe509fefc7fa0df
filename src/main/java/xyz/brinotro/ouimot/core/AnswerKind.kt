/*
 * Names how an answer was produced, with each entry's raw string matching its serialized name, and
 * lets callers look an entry up from that string.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the answer was produced. */
@Serializable
enum class AnswerKind(val rawValue: String) {
    @SerialName("self")
    selfGraded("self"),

    @SerialName("choice")
    choice("choice"),

    @SerialName("typed")
    typed("typed"),

    @SerialName("gave_up")
    gaveUp("gave_up"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so AnswerKind("Typed") returns null, as does any
         * unlisted string.
         */
        operator fun invoke(rawValue: String): AnswerKind? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
