/*
 * Renders a scripted dialogue held in an ExamItemModel. Earlier turns appear as pairs of learner
 * question and partner reply. Below them comes either a closing note or a list of tappable
 * choices. The model holds all of the state: this composable only reads it and passes taps to
 * model.ask.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.inset
import xyz.brinotro.ouimot.app.ui.pressable

// Scripted partner dialogue: the turns asked so far, then the choices until the talk is finished.
@Composable
internal fun PartnerTalk(model: ExamItemModel) {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier.inset(),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        Txt("模拟对话", IosTextStyle.caption, palette.secondary, weight = FontWeight.SemiBold)
        Txt(
            "对方的话是预先写好的。先用法语把你的问题说出来，再点最接近的一句，看对方怎么回答。",
            IosTextStyle.footnote,
            palette.secondary,
        )

        // Turns are drawn in list order, each with the learner's example question above the
        // scripted reply.
        model.partnerTurns.forEach { pt ->
            Column(verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
                Txt("你：${pt.learnerQuestionExampleFr}", IosTextStyle.callout, palette.secondary)
                Txt(AnnotatedString("对方：${pt.partnerTextFr}"), Style.sentence(IosTextStyle.callout), palette.label)
            }
        }

        // Because the finished check comes first, the closing note shows even in review. An
        // unfinished talk in review shows only the past turns, with no choices.
        if (model.partnerFinished) {
            Txt("对话结束了。把要点记在下面，再对照自评。", IosTextStyle.footnote, palette.secondary)
        } else if (model.presentation != ExamItemModel.Presentation.review) {
            // Each choice is a full-width row, and a tap hands that choice to model.ask.
            model.partnerChoices.forEach { pc ->
                Txt(
                    text = AnnotatedString(pc.learnerQuestionExampleFr),
                    style = Style.sentence(IosTextStyle.callout),
                    color = palette.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .pressable(onClick = { model.ask(pc) })
                        .background(
                            palette.accent.copy(alpha = 0.08f),
                            RoundedCornerShape(Style.concentric(Style.innerCorner, Space.xxs)),
                        )
                        .padding(Space.s),
                )
            }
        }

    }
}
