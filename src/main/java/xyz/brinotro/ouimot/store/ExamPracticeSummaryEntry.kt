package xyz.brinotro.ouimot.store

/** An attempt count together with the latest attempt. */
data class ExamPracticeSummaryEntry(val count: Int, val latest: ExamAttemptRow)
