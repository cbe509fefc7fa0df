/*
 * Closed set of sync results, where only Refused carries anything: an error string.
 */
package xyz.brinotro.ouimot.store

/** The outcome of a sync. */
sealed interface SyncOutcome {
    data object Applied : SyncOutcome
    data object MorePages : SyncOutcome
    data object Restarted : SyncOutcome
    data class Refused(val error: String) : SyncOutcome
    data object Ignored : SyncOutcome
}
