/*
 * Renders an exam item's French prompt and its answer options in Compose, driven by an
 * ExamItemModel. Prompt shows the selectable French text, then the Chinese translation or a link
 * that reveals it as a hint. Options fires a haptic on each new selection, derives every option's
 * row state from the model's selection and reveal flags, and routes taps to model.choose with the
 * option id.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SensoryFeedback
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.WrappingLabel
import xyz.brinotro.ouimot.content.ExamItem

@Composable
internal fun Prompt(model: ExamItemModel) {
    val palette = LocalPalette.current
    val prompt = model.item.prompt
    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        SelectionContainer {
            // Prompts longer than 160 characters drop from title3 to body, so a 200-character
            // prompt renders in body.
            Txt(AnnotatedString(prompt.fr), Style.french(if (prompt.fr.length > 160) IosTextStyle.body else IosTextStyle.title3), palette.label)
        }
        // With neither flag set and canHelp false, nothing follows the French text.
        if (model.showsTranslation || model.translationIsFree) {
            WrappingLabel(prompt.zh, style = IosTextStyle.callout, align = TextAlign.Start, color = palette.secondary)
        } else if (model.canHelp) {
            LinkButton("看中文题干（算提示）", style = IosTextStyle.footnote, onClick = model::showTranslation)
        }
    }
}

@Composable
internal fun Options(model: ExamItemModel) {
    // 选中某个选项时轻触一下；选择被清除（变为 null）时不触发
    SensoryFeedback(
        Style.Haptic.choose,
        model.selected,
    ) { _, next -> next != null }
    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        model.item.options.forEach { option ->
            val state = state(model, option)
            // Keyed on model and option, so OptionRow keeps one callback instance across
            // recompositions.
            val choose = remember(model, option) { { model.choose(option.id) } }
            OptionRow(option, state, choose)
        }
    }
}

private fun state(model: ExamItemModel, option: ExamItem.Option): OptionRow.State {
    val selected = model.selected == option.id
    val correct = model.item.objective?.correctOptionId
    return when {
        // A null objective skips this branch, so a revealed item still shows only selected or
        // plain.
        model.revealed && correct != null -> when {
            option.id == correct -> OptionRow.State.right
            // A selected correct option matched the line above, so this marks only wrong picks.
            selected -> OptionRow.State.wrong
            else -> OptionRow.State.dimmed
        }
        selected -> OptionRow.State.selected
        else -> OptionRow.State.plain
    }
}
