/*
 * Builds the preparation home screen as one scrolling column: a header, a scenarios card, an
 * occasions card, then a row that shares its width between practice and FAQ cards, followed by a
 * bottom spacer. Each card gets its own click callback from the caller. PrepHome.progress turns an
 * answered-and-total pair into a card label.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.CapsuleProgress
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.card
import xyz.brinotro.ouimot.app.ui.cardButton
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.symbolSize

object PrepHome {
    /** Progress label for the scenarios card, or null when there is nothing to show. */
    fun progress(counts: Pair<Int, Int>?): String? {
        // A null pair returns null here, before it is split into answered and total.
        val (answered, total) = counts ?: return null
        // A zero total gives no label, so (3, 0) returns null while (3, 10) returns "3 / 10".
        if (total == 0) return null
        return "$answered / $total"
    }
}

@Composable
fun PrepScreen(
    scenariosCounts: Pair<Int, Int>, // answered, total
    onScenarios: () -> Unit,
    onOccasions: () -> Unit,
    onPractice: () -> Unit,
    onFaq: () -> Unit,
) {
    ScreenRoot {
        ScrollColumn {
            PageHeader()

            // The pair must be in answered, total order.
            Scenarios(scenariosCounts, onScenarios)
            OccasionsCard(onOccasions)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.m),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Equal weights split the row evenly after the Space.m gap.
                PracticeCard(onPractice, Modifier.weight(1f))
                FaqCard(onFaq, Modifier.weight(1f))
            }
            BottomSpacer()
        }
    }
}
