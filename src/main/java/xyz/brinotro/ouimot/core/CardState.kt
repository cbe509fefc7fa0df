package xyz.brinotro.ouimot.core

import kotlin.math.max
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Review progress of one card.
 *
 * Persisted and read through [CardStateSerializer], not plain Kotlin field names.
 */
@Serializable(with = CardStateSerializer::class)
data class CardState(
    /** Null when no FSRS memory has been recorded. */
    val fsrs: Memory?,
    /** Logical day of the next review. */
    val dueDay: Int,
    /** Requeue time; 0 when none is pending. */
    val dueAt: Long,
    val lastReviewAt: Long,
    /** Logical day of the last review. */
    val lastReviewDay: Int,
    val lastGrade: Grade?,
    val attempts: Int,
    val unassisted: Int,
    val assisted: Int,
    val lapses: Int,
    val streak: Int,
    val delayedAttempts: Int,
    val delayedCorrect: Int,
    val checkAttempts: Int,
    val needsPractice: Boolean,
    /** Decoders treat a missing key as `false`. */
    val placed: Boolean,
) {
    /** FSRS memory; [state] is stored as a raw Int. */
    @Serializable(with = MemorySerializer::class)
    data class Memory(val stability: Double, val difficulty: Double, val state: Int)

    /** FSRS state 2 = graduated (review) cards. */
    val isGraduated: Boolean get() = fsrs?.state == 2

    /** A requeue time is pending. */
    val awaitsRetry: Boolean get() = dueAt > 0

    /** Days from the last review to the due day for graduated cards; 0 otherwise. */
    val intervalDays: Int
        get() = if (isGraduated && dueDay > 0) max(0, dueDay - lastReviewDay) else 0

    /** Alternates between text and audio with each attempt that was not a lapse. */
    val recallCue: Cue
        get() = if ((attempts - lapses) % 2 == 0) Cue.text else Cue.audio
}
