/*
 * Builds the requirements column from the caller's flags: the heading always shows, while
 * checklist rows, the length line and the speaking clock appear only when their inputs allow.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.content.ExamItem
import xyz.brinotro.ouimot.content.ExamSection

/**
 * The task requirements block for one task — checklist, length text, and a speaking clock for timed
 * oral tasks that have a production time.
 */
@Composable
internal fun TaskRequirements(item: ExamItem, output: ExamItem.FreeOutput, timed: Boolean, checklist: Boolean) {
    val palette = LocalPalette.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Txt("要求", style = IosTextStyle.caption, color = palette.secondary, weight = FontWeight.SemiBold)
        // With the flag on, each string in checklistZh becomes one checkbox row, so an empty list
        // adds nothing.
        if (checklist) {
            for (requirement in output.checklistZh) {
                IconLabel(requirement, systemImage = "checkmark.square", style = IosTextStyle.callout, color = palette.label)
            }
        }
        // A null from lengthText emits no child, so the column's spacing leaves no gap for it.
        TaskRequirements.lengthText(output)?.let { Txt(it, style = IosTextStyle.footnote, color = palette.secondary) }
        // The clock needs three things at once: an oral section, the timed flag, and a non-null
        // productionSeconds.
        if (item.section == ExamSection.oral && timed) {
            output.productionSeconds?.let { SpeakingClock(output.preparationSeconds, it) }
        }
    }
}
