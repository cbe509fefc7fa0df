/*
 * Renders one theme of a lazy list. It looks the theme up by index, filters the shared missions
 * state down to that theme's missions, and draws them as rows in a list section under a theme
 * header. Each row shows a zero-padded sequence number, a title, an outcome caption and, once any
 * progress exists, a done/total chip. Because missionsState and doneState are read during
 * composition, changes to either state recompose the rows.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Chip
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.content.ExamTheme

class ThemeItemContent(
    private val items: List<ExamTheme>,
    private val missionsState: MutableState<List<ExamMission>>,
    private val navigator: Navigator,
    private val palette: Palette,
    private val doneState: MutableState<Map<String, Pair<Int, Int>>>,
) {
    /**
     * The index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val theme = items[index]
        // Filtering runs on every recomposition and keeps the order of missionsState; a theme with
        // no missions gives an empty section body.
        val scenarios = missionsState.value.filter { it.themeId == theme.id }
        ListSection(header = { ThemeHeader(theme) }) {
            scenarios.forEachIndexed { missionIndex, scenario ->
                if (missionIndex > 0) ListDivider()
                // Keyed on navigator and scenario, the same click lambda is reused across
                // recompositions until either of them changes.
                val onClick = remember(navigator, scenario) { missionOpener(navigator, scenario) }
                ListRow(onClick = onClick, vertical = 18.5.dp) {
                    MissionRow(scenario)
                }
            }
        }
    }

    @Composable
    private fun RowScope.MissionRow(scenario: ExamMission) {
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.Top,
        ) {
            // The %02d format pads to at least two digits, so 3 shows as 03 and 112 stays 112; the
            // 24.dp minimum width stops short numbers from narrowing the column.
            Txt(
                AnnotatedString(String.format("%02d", scenario.sequence)),
                style = Style.ordinal(IosTextStyle.body),
                color = palette.secondary,
                modifier = Modifier.widthIn(min = 24.dp),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
                Txt(
                    scenario.titleZh,
                    style = IosTextStyle.body,
                    color = palette.label,
                    weight = FontWeight.Medium,
                )
                Txt(
                    scenario.outcomeZh,
                    style = IosTextStyle.caption,
                    color = palette.secondary,
                    maxLines = 2,
                )
            }
            // A mission with no progress entry falls back to 0 to 0, which hides the chip. For
            // example, 2/5 shows a secondary-colored chip and 5/5 uses Style.good.
            val (done, total) = doneState.value[scenario.id] ?: (0 to 0)
            if (done > 0) {
                Chip(
                    "$done / $total",
                    color = if (done == total) xyz.brinotro.ouimot.app.ui.Style.good else palette.secondary,
                )
            }
        }
        // The spacer and chevron sit after the weighted Row in the caller's RowScope, so they keep
        // the trailing edge.
        Spacer(Modifier.size(Space.xs))
        RowChevron()
    }
}

@Composable
private fun ThemeHeader(theme: ExamTheme) {
    ScenarioThemeHeader(theme)
}
