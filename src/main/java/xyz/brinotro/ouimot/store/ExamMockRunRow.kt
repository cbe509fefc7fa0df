package xyz.brinotro.ouimot.store

/** One run of a mock exam; [finishedAt] stays null while the run is open. */
data class ExamMockRunRow(
    val id: String,
    val mockId: String,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val state: String,
)
