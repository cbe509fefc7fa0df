/*
 * Renders the feedback block for an objective exam item from an ExamItemModel and the palette in
 * LocalPalette, holding no state of its own. A verdict headline is picked from the attempt's
 * correctness, followed by the Chinese rationale, the French evidence quote, one row per
 * distractor explanation, and an optional note about assistance.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.TightLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.inset
import xyz.brinotro.ouimot.study.ExamMode

// This part of the file holds the objective-question feedback section of the exam item view.
// It shows the answer verdict, the rationale, the evidence quote, and the distractor explanations.
@Composable
internal fun ObjectiveFeedback(model: ExamItemModel, modifier: Modifier) {
    // When the item has no objective part, the function returns before emitting anything, so the
    // caller gets no column and no padding.
    val objective = model.item.objective ?: return
    val palette = LocalPalette.current
    Column(
        modifier = modifier.inset(Space.hero),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        // correct is a nullable Boolean with null meaning not answered, so three branches are
        // needed; the wrong and unanswered branches both show objective.correctOptionId, and each
        // case takes its own palette colour.
        when (model.attempt.correct) {
            true -> IconLabel("答对了", "checkmark.circle.fill", IosTextStyle.headline, color = palette.good)
            false -> IconLabel(
                "答错了，正确答案是 ${objective.correctOptionId}",
                "xmark.circle.fill",
                IosTextStyle.headline,
                color = palette.bad,
            )
            null -> IconLabel(
                "没有作答，正确答案是 ${objective.correctOptionId}",
                "minus.circle",
                IosTextStyle.headline,
                color = palette.secondary,
            )
        }
        Txt(objective.rationaleZh, IosTextStyle.callout, color = palette.label)
        Column(verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
            TightLabel("原文依据", "text.quote", IosTextStyle.caption, color = palette.secondary, weight = FontWeight.SemiBold)
            // The evidence is wrapped in French guillemets with inner spaces and set in italics on
            // top of the sentence style.
            Txt(
                AnnotatedString("« ${objective.evidenceFr} »"),
                style = Style.sentence(IosTextStyle.callout).copy(fontStyle = FontStyle.Italic),
                color = palette.label,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            TightLabel("其他选项为什么不对", "list.bullet", IosTextStyle.caption, color = palette.secondary, weight = FontWeight.SemiBold)
            // An empty distractor list leaves only the header.
            objective.distractorRationales.forEach { distractor ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both texts align by baseline so the option id and the reason's first line
                    // sit on the same baseline despite their different styles.
                    Txt(AnnotatedString(distractor.optionId), Style.ordinal(IosTextStyle.footnote), color = palette.secondary, modifier = Modifier.alignByBaseline())
                    Txt(distractor.reasonZh, IosTextStyle.footnote, color = palette.label, modifier = Modifier.alignByBaseline())
                }
            }
        }
        // The note appears only for answered, assisted attempts; transcript mode is described as
        // transcript practice that does not count as listening, and other modes as hint-assisted
        // answering.
        if (model.attempt.isAssisted && model.attempt.isAnswered) {
            Txt(
                if (model.attempt.mode == ExamMode.transcript) "这次先看了文稿，记为文稿练习，不算听力。" else "这次答题前用了提示，记为辅助作答。",
                IosTextStyle.footnote,
                color = palette.secondary,
            )
        }
    }
}
