package xyz.brinotro.ouimot.store

import xyz.brinotro.ouimot.core.EventType
import xyz.brinotro.ouimot.core.JSONValue

/** One stored event. */
data class StoredEvent(
    val id: String,
    val stream: String,
    val seq: Int,
    val type: EventType,
    val wordId: String?,
    val occurredAt: Long,
    val day: Int,
    val data: JSONValue,
)
