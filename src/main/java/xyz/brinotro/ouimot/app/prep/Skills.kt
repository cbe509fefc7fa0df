/*
 * Renders a single rounded, hairline-bordered card that lists every ExamSection in declaration
 * order, and tapping a row passes that section to onOpen. The summary map supplies a pair per
 * section. The row's caption shows only the pair's second value, while PrepHome.progress receives
 * the whole pair and may return an optional trailing label.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.CardRow
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.RowDivider
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.hairline
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.content.ExamSection

// Lays out each exam section as a tappable card row with its title, count and progress.
@Composable
internal fun Skills(summary: Map<ExamSection, Pair<Int, Int>>, onOpen: (ExamSection) -> Unit) {
    val palette = localPalette.current
    val shape = RoundedCornerShape(Corner.card)
    // Clipping to the same shape as the background keeps whatever the rows draw, including press
    // feedback, inside the rounded corners.
    val modifier1 = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(palette.surface, shape)
        .hairline(shape)
    Column(
        modifier = modifier1,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Rows come from ExamSection.entries rather than from the summary's keys, so a section
        // missing from the map still gets a row.
        for ((index, section) in ExamSection.entries.withIndex()) {
            // Dividers go only between rows, so n sections produce n - 1 dividers.
            if (index > 0) {
                RowDivider(inset = Space.m + Glyph.width + Space.s)
            }
            CardRow(Modifier.rowButton { onOpen(section) }) {
                Glyph(section.symbol)
                // weight(1f) gives the text column all the leftover width, which pushes any
                // progress label to the trailing edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Txt(
                        section.titleZh,
                        IosTextStyle.body,
                        palette.label,
                        FontWeight.Medium
                    )
                    val pair = summary[section]
                    // A section with no pair shows 0. A pair of (3, 12) shows 12 followed by the
                    // fixed suffix.
                    Txt(
                        "${pair?.second ?: 0} \u9898",
                        IosTextStyle.caption,
                        palette.secondary
                    )
                }
                // A null pair is passed through unchanged. The label appears only when progress
                // returns non-null, and monospaced digits keep its width steady as the numbers
                // change.
                val s = PrepHome.progress(summary[section])
                if (s != null) {
                    Txt(s, IosTextStyle.caption, palette.secondary, monospacedDigits = true)
                }
            }
        }
    }
}
