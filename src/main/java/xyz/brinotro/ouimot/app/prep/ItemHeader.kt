/*
 * Renders the top of an exam item: a header row with the section icon, item kind, difficulty chip
 * and status tags, then the stimulus block picked from the item's section and content. Both
 * composables read only one ExamItemModel, so what shows depends on its presentation, revealed and
 * showsTranscript values.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.ui.Chip
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.TightLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.ExamMode

@Composable
internal fun Header(model: ExamItemModel) {
    val p = LocalPalette.current
    val item = model.item
    val attempt = model.attempt
    // One style drives both the label's layout and its title text; the title copy only adds letter
    // spacing.
    val labelStyle = Style.cardLabel()
    Row(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalAlignment = Alignment.CenterVertically) {
        TightLabel(
            icon = {
                SfSymbol(
                    name = item.section.symbol,
                    size = symbolSize(IosTextStyle.footnote),
                    color = p.accent,
                    weight = FontWeight.SemiBold,
                )
            },
            title = {
                Txt(
                    AnnotatedString(item.kindZh),
                    labelStyle.copy(letterSpacing = Style.cardLabelTracking),
                    p.secondary,
                )
            },
            style = labelStyle,
        )
        Chip(
            item.difficulty,
            modifier = Modifier.semantics { contentDescription = "难度 ${item.difficulty}（作者估计）" },
        )
        // The weighted spacer takes the leftover width, so any tags sit at the row's right end.
        Spacer(Modifier.weight(1f))
        val mockInProgress = model.presentation == ExamItemModel.Presentation.mock
        // The repeat tag needs a repeated attempt and either practice presentation or an answered
        // attempt, and is never shown in mock. For example, a repeated, answered attempt in mock
        // shows no tag.
        if (attempt.repeated && (model.presentation == ExamItemModel.Presentation.practice || attempt.isAnswered) && !mockInProgress) {
            Tag("再做", p.secondary)
        }
        if (attempt.isAssisted) {
            // Transcript mode gets its own label; every other assisted mode reads as having used a
            // hint.
            Tag(if (attempt.mode == ExamMode.transcript) "文稿练习" else "用了提示", p.system.orange)
        }
    }
}

@Composable
internal fun Stimulus(model: ExamItemModel) {
    val stimulus = model.item.stimulus
    // Only the first matching branch renders. A listening item with the transcript hidden renders
    // nothing and never falls through to sources or text.
    when {
        model.item.section == ExamSection.listening -> if (model.showsTranscript) Transcript(stimulus.turns)
        stimulus.sources.isNotEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(Space.l)) {
            stimulus.sources.forEach { source ->
                // The source's stance is shown only once the item is revealed.
                val stance = source.takeIf { model.revealed && source.stanceZh.isNotEmpty() }?.stanceZh
                TextCard(title = source.titleFr, text = source.textFr, note = stance)
            }
        }

        // Plain text shows only when the item has no sources.
        stimulus.textFr.isNotEmpty() -> TextCard(title = stimulus.title.fr, text = stimulus.textFr, note = null)
        // A role card with an empty title, and any stimulus matching no branch, renders nothing.
        stimulus.kind == "role_card" && stimulus.title.fr.isNotEmpty() -> Txt(
            text = stimulus.title.fr,
            style = IosTextStyle.headline,
            color = LocalPalette.current.label,
            weight = FontWeight.SemiBold,
            family = LocalFonts.current.serif,
        )
    }
}
