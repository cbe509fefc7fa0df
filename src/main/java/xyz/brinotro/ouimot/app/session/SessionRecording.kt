package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.core.StudyOutcome
import xyz.brinotro.ouimot.study.AnswerDetail

/** One answered word awaiting persistence, written out by [RecordAll]. */
internal class SessionRecording(
    val wordId: String,
    val outcome: StudyOutcome,
    val detail: AnswerDetail,
)
