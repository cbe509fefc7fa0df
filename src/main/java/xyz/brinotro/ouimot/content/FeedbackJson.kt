/*
 * Serializable feedback with optional objective and freeOutput parts, defaulting to null, and a
 * required revealPolicy string.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

@Serializable
class FeedbackJson internal constructor(
    val objective: ExamItem.Objective? = null,
    val freeOutput: ExamItem.FreeOutput? = null,
    val revealPolicy: String,
)
