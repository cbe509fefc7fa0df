package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

/**
 * The `provenance` block of an item; only `notOfficialExamItem` is kept.
 */
@Serializable
internal class ProvenanceJson(val notOfficialExamItem: Boolean)
