package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.content.ExamItemInfo
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.study.ExamAttempt
import xyz.brinotro.ouimot.study.MockResult

/** 结果页所需的数据：本次成绩 + 模考 + 题目 + 作答 + 题面文字。 */
internal class ResultPage(
    val result: MockResult,
    val mock: ExamMock?,
    val items: List<ExamItemInfo>,
    val attempts: Map<String, ExamAttempt>,
    val prompts: Map<String, String>,
)
