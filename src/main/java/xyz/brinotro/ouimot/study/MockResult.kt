package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.content.ExamSection

/** Result of a finished mock, one [PartResult] per part. */
data class MockResult(val run: MockRun, val parts: List<PartResult>) {
    /**
     * @param correct correct count, or null when the part has none to count.
     * @param selfScore self-graded score, out of [selfMax].
     * @param timedOut the part's time ran out before it was finished.
     */
    data class PartResult(
        val section: ExamSection,
        val total: Int,
        val answered: Int,
        val correct: Int?,
        val graded: Int,
        val selfScore: Int,
        val selfMax: Int,
        val timedOut: Boolean,
        val status: MockRun.Status,
    ) {
        /**
         * Always the same value as [section]; it holds no state, so equality and copies depend on
         * section alone.
         */
        val id: ExamSection get() = section
    }
}
