package xyz.brinotro.ouimot.feed

/**
 * Where a candidate target stands in the learner's progress.
 *
 * [unknown] scores as [dueNotReviewed].
 */
enum class TargetStatus {
    dueNotReviewed,
    recentlyLearned,
    learning,
    stable,
    unknown;

    /** The flat bonus each status adds to a candidate's score. */
    internal val bonus: Double
        get() = when (this) {
            recentlyLearned -> 1.0
            learning -> 0.7
            stable -> 0.2
            // Ordering: recentlyLearned outranks learning, then stable; unknown and dueNotReviewed
            // tie at the lowest.
            unknown, dueNotReviewed -> 0.1
        }
}
