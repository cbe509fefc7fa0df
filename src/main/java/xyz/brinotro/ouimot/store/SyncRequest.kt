package xyz.brinotro.ouimot.store

/**
 * A sync request: its body, the generation it was stamped with, and the
 * range it covers.
 */
class SyncRequest(
    val body: ByteArray,
    val generation: String,
    val since: Long,
    val stream: String,
    val eventCount: Int,
    val lastSeq: Int?,
    internal val life: Int,
)
