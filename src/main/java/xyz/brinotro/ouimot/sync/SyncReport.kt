package xyz.brinotro.ouimot.sync

/** What a sync run did: events uploaded, requests sent, whether it restarted and whether
 *  local data changed. */
data class SyncReport(
    val uploaded: Int = 0,
    val requests: Int = 0,
    val restarted: Boolean = false,
    val changedLocalData: Boolean = false,
)
