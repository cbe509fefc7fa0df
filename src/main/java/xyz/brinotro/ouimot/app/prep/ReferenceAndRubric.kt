/*
 * Renders the reference-answer card of a free-output exam item, then either a self-scoring section
 * or a short hint, depending on whether the item has been answered. The reference data comes from
 * the ExamItem.FreeOutput argument. Answer state, the score and the max come from ExamItemModel.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.inset
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.content.ExamItem

// Lays out the reference answer, its rubric and the self-score block of an exam item.
@Composable
internal fun ReferenceAndRubric(model: ExamItemModel, output: ExamItem.FreeOutput, modifier: Modifier) {
    val palette = LocalPalette.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(Space.m)) {
        Column(
            Modifier.inset(Space.hero).semantics { contentDescription = "参考答案" },
            verticalArrangement = Arrangement.spacedBy(Space.xs),
        ) {
            Txt("参考答案", IosTextStyle.headline, palette.label)
            val r = output.referenceSections
            // When referenceSections is present, its summary and opinion appear under separate
            // captions and referenceResponseFr is not shown; otherwise the whole French response
            // goes in one callout.
            if (r != null) {
                Txt("概括", IosTextStyle.caption, palette.secondary, weight = FontWeight.SemiBold)
                FrenchCallout(r.summaryFr)
                Txt("观点", IosTextStyle.caption, palette.secondary, weight = FontWeight.SemiBold)
                FrenchCallout(r.opinionFr)
            } else {
                FrenchCallout(output.referenceResponseFr)
            }
            // The Chinese text is skipped both when it is null and when it is empty, so no blank
            // footnote appears.
            output.referenceResponseZh?.takeIf { it.isNotEmpty() }?.let { zh ->
                Txt(zh, IosTextStyle.footnote, palette.secondary)
            }
            Txt("这只是一种写法，不是标准答案。用你自己的说法就好。", IosTextStyle.footnote, palette.secondary)
        }

        // Before the item is answered, only the hint line below is shown instead of the rubric.
        if (model.isAnswered) {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt("自评", IosTextStyle.headline, palette.label, modifier = Modifier.weight(1f))
                    // The total appears only when both selfScore and selfMax are non-null; 5 and 9
                    // render as "5 / 9 分". weight(1f) on the title pushes the total to the row's
                    // end.
                    val s = model.attempt.selfScore; val m = model.attempt.selfMax
                    if (s != null && m != null) Txt("$s / $m 分", IosTextStyle.headline, palette.accent, monospacedDigits = true)
                }
                Txt("对照参考答案和下面每一项，给自己的回答打 0–3 分。只是自己看的，不是正式评分。", IosTextStyle.footnote, palette.secondary)
                // Each rubric criterion gets its own RubricLine, which also receives the model.
                output.rubric.forEach { c -> RubricLine(model, c) }
            }
        } else {
            Txt("提交之后可以对照这些标准给自己打分。", IosTextStyle.footnote, palette.secondary)
        }
    }
}
