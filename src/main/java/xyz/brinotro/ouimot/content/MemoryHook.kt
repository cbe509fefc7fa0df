package xyz.brinotro.ouimot.content

/** A memory hook for a word: its kind and its text. */
data class MemoryHook(val kind: Kind, val text: String) {
    enum class Kind(val rawValue: String) {
        english("英"), falseFriend("英≠"), parts("拆"), association("联"), sound("声");

        companion object {
            /**
             * Matches the stored code exactly; an unknown code gives null rather than throwing.
             */
            fun fromRawValue(rawValue: String): Kind? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    /** The user-facing label (the raw value is the stored code, not the thing the eye reads). */
    fun getLabel(): String = when (kind) {
        Kind.english -> "英语"; Kind.falseFriend -> "别混"; Kind.parts -> "拆开看"; Kind.association -> "联想"; Kind.sound -> "拟声"
    }
}
