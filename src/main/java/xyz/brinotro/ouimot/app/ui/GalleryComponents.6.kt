package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// status: 1 = in progress, 0 = done, anything else shows no chip.
@Composable
private fun RowScope.ListsCardRow(
    glyph: String,
    status: Int,
    palette: Palette,
    sample: Pair<String, String>,
) {
    Glyph(glyph)
    Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Txt(sample.first, IosTextStyle.body, weight = FontWeight.Medium)
        Txt("${sample.second} 题", IosTextStyle.caption, color = palette.secondary)
    }
    if (status == 1) Chip("进行中", color = palette.caution)
    if (status == 0) Chip("已完成", color = palette.good, icon = "checkmark")
}

@Composable
private fun ButtonsPage(samples: Samples) {
    val palette = LocalPalette.current
    // -1 means nothing has been clicked yet, so the n >= 0 check below plays no haptic on first
    // composition.
    val clicked = remember { mutableIntStateOf(-1) }
    SensoryFeedback(Style.Haptic.choose, clicked.readState()) { _, n -> n >= 0 }
    Page(Space.S) { ButtonsPageContent(palette, samples, clicked) }
}

/**
 * Reading intValue during composition subscribes ButtonsPage to the state, so it recomposes with
 * the new value after each click.
 */
private fun MutableIntState.readState(): Int = intValue
