package xyz.brinotro.ouimot.study

/** Exam-practice totals. */
data class ExamTotals(
    val answers: Int = 0,
    val items: Int = 0,
    val firstTryRight: Int = 0,
    val rightWithHelpOrAgain: Int = 0,
    val wrong: Int = 0,
    val tasks: Int = 0,
    val tasksGraded: Int = 0,
    val mocksStarted: Int = 0,
    val mocksFinished: Int = 0,
)
