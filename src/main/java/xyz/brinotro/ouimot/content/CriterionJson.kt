/*
 * Wire shape of a criterion, with descriptions keyed by score strings.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

@Serializable
internal class CriterionJson(
    val id: String,
    val labelZh: String,
    val descriptors: Map<String, String>,
    val evidencePromptZh: String,
)
