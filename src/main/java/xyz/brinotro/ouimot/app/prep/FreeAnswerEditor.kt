/*
 * Renders the text boxes for a free-answer exam item and writes each edit straight back into the
 * shared ExamItemModel, calling textChanged after every change. The layout depends on the item. A
 * two-part answer gets separate summary and opinion boxes plus a combined word count. An oral item
 * gets one optional notes box with no word range. Any other item gets one box checked against the
 * whole-answer range.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.content.ExamItem
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.ExamText

// Lays out the free-answer editor for an exam item, choosing the input boxes by the item's answer shape.
@Composable
internal fun FreeAnswerEditor(model: ExamItemModel, output: ExamItem.FreeOutput) {
    // Answers can be typed in mock exams and in practice until the item is answered.
    val enabled = model.presentation == ExamItemModel.Presentation.mock ||
        (model.presentation == ExamItemModel.Presentation.practice && !model.isAnswered)
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s),
        horizontalAlignment = Alignment.Start
    ) {
        // The two-part check runs first, so a two-part item gets this layout even when its section
        // is oral.
        if (model.item.hasTwoPartAnswer) {
            // Summary and opinion are joined with a newline so the combined count covers both
            // parts against the whole-answer range.
            val summary = model.summary + "\n" + model.opinion
            val counted = ExamText.wordCount(summary)
            // When the output has no word counts, the safe call passes a null range here.
            WordCount(counted, output.wordCount?.whole, "全文")

            AnswerBox(
                label = "概括两篇材料",
                text = model.summary,
                onText = {
                    model.summary = it
                    model.textChanged()
                },
                range = output.wordCount?.summary,
                minHeight = 120.dp,
                editable = enabled
            )
            AnswerBox(
                label = "你的观点",
                text = model.opinion,
                onText = {
                    model.opinion = it
                    model.textChanged()
                },
                range = output.wordCount?.opinion,
                minHeight = 160.dp,
                editable = enabled
            )
        } else if (model.item.section == ExamSection.oral) {
            // Oral notes are optional, so no word range is passed.
            AnswerBox(
                label = "口语笔记（可选）：说完后记下你说了什么",
                text = model.text,
                onText = {
                    model.text = it
                    model.textChanged()
                },
                range = null,
                minHeight = 120.dp,
                editable = enabled
            )
        } else {
            // A single box uses the whole-answer range, which is null when the output defines no
            // word counts.
            AnswerBox(
                label = "你的回答",
                text = model.text,
                onText = {
                    model.text = it
                    model.textChanged()
                },
                range = output.wordCount?.whole,
                minHeight = 200.dp,
                editable = enabled
            )
        }
    }
}
