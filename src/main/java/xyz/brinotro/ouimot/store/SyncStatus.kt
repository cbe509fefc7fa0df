package xyz.brinotro.ouimot.store

/** A sync status. */
data class SyncStatus(
    val generation: String,
    val cursor: Long,
    val stream: String,
    val paging: Boolean,
    val settled: Map<String, Int>,
    val pending: List<String>,
)
