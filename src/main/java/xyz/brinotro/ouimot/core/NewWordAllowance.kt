package xyz.brinotro.ouimot.core

/** How many brand-new words may be introduced today, and what limits that number. */
data class NewWordAllowance(
    val count: Int,
    /** The reason the count is limited, or null. */
    val limit: Limit?
) {
    /**
     * limit names one reason only, even if several apply.
     */
    enum class Limit { doneForToday, timeBudget, halved, paused, examSoon }
}
