package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.study.ExamAttempt

/** 订正卡的请求：题目 id 与对应的一次作答（可空）。 */
internal data class ReviewRequest(
    val itemId: String,
    val attempt: ExamAttempt?,
) {
    /** 卡身份：有作答时用作答的 id，否则用题目 id。 */
    val id: String get() = attempt?.id ?: itemId
}
