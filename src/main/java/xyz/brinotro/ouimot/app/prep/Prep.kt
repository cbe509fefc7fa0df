/*
 * Provides the exam tab's root composable, an IO dispatcher that runs one task at a time, an exam
 * service getter, and per-section icon names, palette tints and practice notes.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.ExamService

// 考试相关的 IO 串行执行
val ExamIO: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

/** 考试 tab 的根视图。 */
@Composable
fun PrepRoot() {
    PrepHome()
}

/**
 * Builds a new ExamService from content and store on every read; no instance is kept.
 */
val AppModel.Services.exam: ExamService get() = ExamService(content, store)

/**
 * The when has no else, so it must cover all five sections, and adding a section forces an entry
 * here.
 */
val ExamSection.symbol: String get() = when (this) {
    ExamSection.lexical -> "text.book.closed"
    ExamSection.listening -> "headphones"
    ExamSection.reading -> "book"
    ExamSection.writing -> "pencil.line"
    ExamSection.oral -> "bubble.left.and.bubble.right"
}

val ExamSection.tint: Color
    @Composable get() {
        // Reads the palette from the composition, so this getter works only inside composable code
        // and follows palette changes.
        val s = LocalPalette.current.system
        return when (this) {
            ExamSection.lexical -> s.purple
            ExamSection.listening -> s.pink
            ExamSection.reading -> s.orange
            ExamSection.writing -> s.blue
            ExamSection.oral -> s.green
        }
    }

/** 每部分是什么、怎么做。 */
val ExamSection.practiceNote: String get() = when (this) {
    ExamSection.lexical -> "在短文里理解词义、搭配和得体的回应。每题都用到情境任务的目标词。"
    ExamSection.listening -> "每段录音配一道题。答完才显示文稿；也可以先看文稿练理解，但那样不算听力。"
    ExamSection.reading -> "通知、邮件、广告和文章，一篇一题。答完看解析和原文依据。"
    ExamSection.writing -> "三种任务：短消息、叙述经历、比较两篇材料并表达观点。写完对照参考答案自评。"
    ExamSection.oral -> "三种任务：自我介绍、情景对话、表达观点。先开口说，再记下要点、对照参考自评。这里不录音。"
}
