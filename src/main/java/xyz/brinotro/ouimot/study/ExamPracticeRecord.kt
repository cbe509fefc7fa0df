package xyz.brinotro.ouimot.study

/** 件数と最新の 1 件 */
data class ExamPracticeRecord(
    val count: Int,
    val latest: ExamAttempt,
)
