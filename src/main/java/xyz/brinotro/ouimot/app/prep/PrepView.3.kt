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
        // Absent counts end the function with null before any destructuring.
        val (answered, total) = counts ?: return null
        // An empty total yields no label rather than "0 / 0".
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

            Scenarios(scenariosCounts, onScenarios)
            OccasionsCard(onOccasions)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.m),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Equal weights split the row evenly between the two cards after the spacing.
                PracticeCard(onPractice, Modifier.weight(1f))
                FaqCard(onFaq, Modifier.weight(1f))
            }
            BottomSpacer()
        }
    }
}

@Composable
private fun Scenarios(missionsDone: Pair<Int, Int>, open: () -> Unit) {
    val p = localPalette.current
    Row(
        modifier = Modifier.cardButton(onClick = open).card(),
        horizontalArrangement = Arrangement.spacedBy(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph("map", IosTextStyle.title2)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Space.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Txt("情景任务", IosTextStyle.headline, color = p.label)
            Txt("12 个主题 · 24 个任务包", IosTextStyle.subheadline, color = p.secondary)
            val (answered, total) = missionsDone
            // The progress bar only appears once at least one mission is done.
            if (answered > 0 && total > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    // The Int counts are converted to Double so the division is not truncated: 3
                    // of 12 gives 0.25, where Int division would give 0. The enclosing check keeps
                    // total above zero, so the denominator is never zero.
                    CapsuleProgress(
                        fraction = answered.toDouble() / total,
                        modifier = Modifier.weight(1f),
                        height = 5.dp,
                    )
                    // The guard above already rules out a zero total, so this label is always
                    // present here, for example "3 / 12".
                    PrepHome.progress(missionsDone)?.let {
                        Txt(it, IosTextStyle.caption, color = p.secondary, maxLines = 1, tabularNumbers = true)
                    }
                }
            }
        }
        // The chevron is sized from the footnote style rather than a fixed size.
        val ideal = IosTextStyle.footnote
        SfSymbol(
            "chevron.right", symbolSize(ideal), color = p.tertiary,
            weight = FontWeight.SemiBold,
        )
    }
}
