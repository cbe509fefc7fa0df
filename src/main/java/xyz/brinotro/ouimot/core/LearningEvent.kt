package xyz.brinotro.ouimot.core

/**
 * One entry in the learning history.
 */
sealed interface LearningEvent {

    /** The word this event concerns; null for events not tied to a word. */
    val wordId: String?

    val type: EventType

    /** A review of the word; its payload is the record's payload. */
    data class Review(override val wordId: String, val record: ReviewRecord) : LearningEvent {
        override val type: EventType get() = EventType.review
    }

    /** A correction, recording only the corrected target and its grade. */
    data class Correction(override val wordId: String, val target: String, val grade: Grade) : LearningEvent {
        override val type: EventType get() = EventType.reviewCorrection
    }

    /** The word was seen at [place], without a graded review. */
    data class Exposure(override val wordId: String, val place: String) : LearningEvent {
        override val type: EventType get() = EventType.exposure
    }

    /** The word was introduced. */
    data class Introduced(override val wordId: String) : LearningEvent {
        override val type: EventType get() = EventType.wordIntroduced
    }

    /** Sets whether the word is marked as known. */
    data class Known(override val wordId: String, val value: Boolean) : LearningEvent {
        override val type: EventType get() = EventType.wordKnownSet
    }

    /** Set or clear one `notes` field. Empty text is recorded as null. */
    data class Note(override val wordId: String, val kind: String, val text: String?, val enabled: Boolean) : LearningEvent {
        override val type: EventType get() = EventType.noteSet
    }

    /**
     * A setting change, not tied to any word, so wordId is always null. The value goes into the
     * payload as given.
     */
    data class Setting(val key: String, val value: JSONValue) : LearningEvent {
        override val wordId: String? get() = null
        override val type: EventType get() = EventType.settingSet
    }

    /** Resets all progress. */
    data object Reset : LearningEvent {
        override val wordId: String? get() = null
        override val type: EventType get() = EventType.progressReset
    }

    /**
     * The event's JSON fields. The when has no else branch, so a new subtype will not compile
     * until it gets a case here. Introduced and Reset carry no fields and give an empty map.
     */
    val payload: Map<String, JSONValue>
        get() = when (this) {
            is Review -> record.payload
            is Correction -> mapOf("target" to JSONValue.String(target), "grade" to JSONValue.String(grade.rawValue))
            is Exposure -> mapOf("place" to JSONValue.String(place))
            is Introduced -> emptyMap()
            is Known -> mapOf("value" to JSONValue.Bool(value))
            is Note -> mapOf("kind" to JSONValue.String(kind), "value" to (text?.takeIf(String::isNotEmpty)?.let(JSONValue::String) ?: JSONValue.Null), "enabled" to JSONValue.Bool(enabled))
            is Setting -> mapOf("key" to JSONValue.String(key), "value" to value)
            is Reset -> emptyMap()
        }
}
