package xyz.brinotro.ouimot.store

/**
 * One recorded exam attempt. [aids] is stored raw and defaults to an
 * empty JSON array; the answer-related fields stay null until answered.
 */
data class ExamAttemptRow(
    val id: String,
    val itemId: String,
    val ownerId: String,
    val section: String,
    val contentVersion: String,
    val mode: String,
    val mockRun: String?,
    val startedAt: Long,
    val answeredAt: Long? = null,
    val answer: String? = null,
    val correct: Boolean? = null,
    val aids: String = "[]",
    val repeated: Boolean = false,
    val listened: Boolean? = null,
    val selfScores: String? = null,
    val selfScore: Int? = null,
    val selfMax: Int? = null,
    val updatedAt: Long,
)
