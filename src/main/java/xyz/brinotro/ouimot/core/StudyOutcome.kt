package xyz.brinotro.ouimot.core

/**
 * The mutually exclusive things that can happen to a card during a study
 * session.
 */
sealed interface StudyOutcome {
    /** The card was answered and graded. */
    data class Answered(val grade: Grade, val assisted: Boolean) : StudyOutcome

    /** The card was claimed as already known. */
    data object ClaimedKnown : StudyOutcome

    /** The card was presented but not answered. */
    data object Seen : StudyOutcome
}
