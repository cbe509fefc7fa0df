/*
 * Renders two exam-prep text pieces: a selectable French passage in callout style, and one rubric
 * criterion as a row of tappable score circles with a caption beneath. RubricLine reads the
 * criterion's current score from the model, highlights the matching circle and routes each tap
 * back through setScore. The caption shows the descriptor for the chosen score, or the evidence
 * prompt when no score is chosen.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.pressable
import xyz.brinotro.ouimot.content.ExamItem

@Composable
internal fun FrenchCallout(text: String) {
    // Wrapping in SelectionContainer lets the reader select and copy the French text.
    SelectionContainer {
        Txt(
            AnnotatedString(text),
            Style.sentence(IosTextStyle.callout),
            color = LocalPalette.current.label,
        )
    }
}

/** 量表維度 -> 0 到滿分的可點選分數圓鈕 + 當前評語（依所選分數換描述符，未選時顯示取證提示）。 */
@Composable
internal fun RubricLine(model: ExamItemModel, criterion: ExamItem.Criterion) {
    val colors = LocalPalette.current
    // A null here means no score has been chosen yet, so no circle is highlighted and the caption
    // falls back to the prompt.
    val selectedScore = model.score(criterion)
    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(Space.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Txt(criterion.labelZh, IosTextStyle.subheadline, color = colors.label, weight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalAlignment = Alignment.Top) {
            // The range is inclusive, so a maxScore of 3 yields four circles (0, 1, 2, 3), each
            // sharing the row width equally through weight(1f).
            for (score in 0..criterion.maxScore) {
                val selected = selectedScore == score
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .pressable { model.setScore(score, criterion) }
                        .semantics(mergeDescendants = false) {
                            // The spoken label joins the criterion label, the score and a unit
                            // suffix, because the circle shows only a bare digit.
                            contentDescription = "${criterion.labelZh} $score \u5206"
                        }
                        .background(if (selected) colors.accentFill else colors.surface, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Txt(
                        "$score",
                        IosTextStyle.headline,
                        color = if (selected) Color.White else colors.label,
                        align = TextAlign.Center,
                        monospacedDigits = true,
                    )
                }
            }
        }
        // The lookup is keyed by the selected score, so a score of 2 with no descriptor entry
        // still shows the evidence prompt.
        val descriptor =
            if (selectedScore != null) criterion.descriptors[selectedScore] ?: criterion.evidencePromptZh
            else criterion.evidencePromptZh
        Txt(descriptor, IosTextStyle.footnote, color = colors.secondary)
    }
}
