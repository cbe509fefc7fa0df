/*
 * Renders one exam item from its ExamItemModel as a vertical stack: header, an optional listening
 * player, stimulus and prompt, then either objective choices or free-answer tools, depending on
 * the item's section. The model's presentation mode, revealed flag and canHelp flag decide which
 * parts appear, and answerAnchor reaches only the block shown after reveal.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space

/** Lays out one exam item as a column of its sections. */
@Composable
fun ExamItemView(
    model: ExamItemModel,
    modifier: Modifier = Modifier,
    answerAnchor: Modifier = Modifier,
) {
    val item = model.item
    val output = item.freeOutput
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.l)) {
        Header(model)
        // The transcript shortcut is passed only when help is allowed and the item permits
        // transcript practice; otherwise offline is null.
        model.player?.let {
            ListeningPlayerView(
                player = it,
                offline = if (model.canHelp && item.allowsTranscriptPractice)
                    {{ model.readTranscriptFirst() }} else null,
            )
        }
        Stimulus(model)
        Prompt(model)
        // A non-objective item with a null freeOutput gets no answer area at all, only stimulus
        // and prompt.
        if (item.section.isObjective) {
            Options(model)
            ObjectiveHelp(model)
            if (model.revealed) ObjectiveFeedback(model, answerAnchor)
        } else if (output != null) {
            // The timer runs only in practice before an answer exists, and the checklist is hidden
            // only in mock presentation.
            TaskRequirements(
                item,
                output,
                timed = model.presentation == ExamItemModel.Presentation.practice &&
                    !model.isAnswered,
                checklist = model.presentation != ExamItemModel.Presentation.mock,
            )
            if (output.partnerGraph != null) PartnerTalk(model)
            FreeAnswerEditor(model, output)
            // Once revealed, the reference replaces the help link, and the link itself appears
            // only when canHelp is true.
            if (model.revealed) ReferenceAndRubric(model, output, answerAnchor)
            else if (model.canHelp)
                LinkButton("先看参考答案（算辅助）", style = IosTextStyle.subheadline) {
                    model.showReferenceFirst()
                }
        }
        // A non-null problem is shown last as an orange footnote.
        model.problem?.let { IconLabel(it, systemImage = "exclamationmark.circle",
            style = IosTextStyle.footnote, color = LocalPalette.current.system.orange) }
    }
}
