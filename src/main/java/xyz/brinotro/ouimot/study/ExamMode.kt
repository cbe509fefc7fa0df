package xyz.brinotro.ouimot.study

/** 解答モード */
enum class ExamMode(val rawValue: String) {
    practice("practice"),
    transcript("transcript"),
    mock("mock");

    companion object {
        /**
         * Exact match on rawValue; an unknown string gives null.
         */
        operator fun invoke(rawValue: String): ExamMode? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
