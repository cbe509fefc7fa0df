/*
 * Flat row holding one event's fields, with its payload kept as a raw string in data.
 */
package xyz.brinotro.ouimot.store

internal class PushRow(
    val id: String,
    val stream: String,
    val seq: Int,
    val deviceId: String,
    val type: String,
    val wordId: String?,
    val occurredAt: Long,
    val day: Int,
    val schemaV: Int,
    val contentVersion: String,
    val data: String,
)
