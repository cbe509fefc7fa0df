/*
 * Renders the help area for an exam item from an ExamItemModel: the hints revealed so far, then
 * links that call the model to reveal another hint or to show the transcript. What appears depends
 * only on the model's flags and hint list when this composes. Tag is a separate small pill label.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt

// Hints already shown, plus links to reveal another hint or to read the transcript first.
@Composable
internal fun ObjectiveHelp(model: ExamItemModel) {
    // When help is off, no Column is emitted at all, so the caller gets no spacing from an empty
    // block.
    if (!model.canHelp) return
    val palette = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(Space.l)) {
        model.shownHints.forEach { hint ->
            IconLabel(hint.textZh, "lightbulb", IosTextStyle.callout, iconColor = palette.secondary)
        }
        // Once the transcript is showing, or the item forbids transcript practice, this link is
        // hidden.
        val showTranscriptFirst =
            model.item.allowsTranscriptPractice && !model.showsTranscript
        // The row is skipped when neither link applies, so no empty row adds spacing under the
        // hints.
        if (model.hasMoreHints || showTranscriptFirst) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.m),
                verticalAlignment = Alignment.Top,
            ) {
                if (model.hasMoreHints) {
                    LinkButton("提示", IosTextStyle.footnote, onClick = { model.showHint() })
                }
                if (showTranscriptFirst) {
                    LinkButton(
                        "先看文稿再答（不算听力）",
                        IosTextStyle.footnote,
                        onClick = { model.readTranscriptFirst() },
                    )
                }
            }
        }
    }
}

// Single-line label on a pill filled with a faint tint of its text color.
@Composable
internal fun Tag(
    text: String,
    color: androidx.compose.ui.graphics.Color,
) {
    Txt(
        text,
        IosTextStyle.caption2,
        color,
        FontWeight.SemiBold,
        modifier = Modifier
            .background(color.copy(alpha = color.alpha * 0.12f), CircleShape)
            .padding(horizontal = Space.xs, vertical = Space.xxs),
        maxLines = 1,
    )
}
