package xyz.brinotro.ouimot.core

import kotlinx.serialization.Serializable

/**
 * How much you take on per day.
 */
@Serializable(with = PaceSerializer::class)
enum class Pace(val rawValue: Int) {
    /**
     * rawValue is the daily new-word count: standard gives 10 words and 20 minutes.
     */
    light(5), standard(10), intense(20),
    /** No fixed daily amount: no new-word count and no time estimate. */
    cram(0);

    /** Null for [cram]. */
    val newWordsPerDay: Int? get() = if (this == cram) null else rawValue
    /** Two minutes per new word; null for [cram]. */
    val minutesPerDay: Int? get() = if (this == cram) null else rawValue * 2
    /** Tracks started per day; [cram] uses 100. */
    val trackStartsPerDay: Int get() = newWordsPerDay ?: 100

    /**
     * cram's rawValue 0 is a marker, not a count.
     */
    companion object {
        // Strict lookup: an unknown value gives null rather than a default.
        operator fun invoke(rawValue: Int): Pace? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
