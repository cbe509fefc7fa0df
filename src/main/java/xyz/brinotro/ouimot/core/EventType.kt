/*
 * Defines the event kinds, each with a raw string name that matches its serialized name, and marks
 * which kinds change a word's state; lookup from a raw string goes through the companion.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EventType(val rawValue: String) {
    review("review"),
    /**
     * SerialName makes the serialized form equal to rawValue instead of the camelCase constant
     * name.
     */
    @SerialName("review_correction") reviewCorrection("review_correction"),
    exposure("exposure"),
    @SerialName("word_introduced") wordIntroduced("word_introduced"),
    @SerialName("word_known_set") wordKnownSet("word_known_set"),
    @SerialName("note_set") noteSet("note_set"),
    @SerialName("setting_set") settingSet("setting_set"),
    @SerialName("progress_reset") progressReset("progress_reset");

    /** false면 단어 상태를 바꾸지 않는 이벤트 — exhaustive when으로 case 누락을 컴파일에서 잡는다 */
    val changesWordState: Boolean get() = when (this) {
        review, reviewCorrection, exposure, wordIntroduced, wordKnownSet -> true
        noteSet, settingSet, progressReset -> false
    }

    companion object {
        /**
         * Allows EventType("review") call syntax; an unknown string gives null rather than
         * throwing.
         */
        operator fun invoke(rawValue: String): EventType? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
