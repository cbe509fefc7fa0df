package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lays each sample into the caller's column; state holds the index of the selected choice button,
 * 0 or 1.
 */
@Composable
private fun ColumnScope.ButtonsPageContent(
    palette: Palette,
    samples: Samples,
    state: MutableIntState,
) {
    PrimaryButton("开始")
    // Both buttons take weight 1f, so they split the row width equally after the s gap.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
        SecondaryButton("没想起来", Modifier.weight(1f), symbol = "xmark")
        PrimaryButton("想对了", Modifier.weight(1f), "checkmark", false)
    }
    TintedButton("再学 5 个新词")
    TintedButton("保存", tintOverride = palette.system.indigo)

    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
        listOf("une maison", "un appartement").forEachIndexed { i, s ->
            // Selecting a choice stores its index in the shared state.
            ChoiceButton(s, Modifier.weight(1f), onClick = remember(i) { { state.intValue = i } })
        }
    }
    // Chips wrap onto further lines when the row runs out of width, keeping an xs gap both ways.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Chip("48 个词", symbol = "character.book.closed.fill")
        Chip("学过 12 个", color = palette.newWords, symbol = "checkmark")
        Chip("进行中", color = palette.caution)
        Chip("12 / 24", color = palette.good)
        WordKind(samples.maison)
    }
    // A null hook draws nothing, so the page shows zero, one or two hook lines.
    samples.maisonHook?.let { HookLine(it) }
    samples.etreHook?.let { HookLine(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.m), verticalAlignment = Alignment.CenterVertically) {
        // Only this tile sets size 44.dp; the others keep their default size.
        SymbolTile("arrow.triangle.merge", palette.system.orange, size = 44.dp)
        SymbolTile("person.crop.circle.fill", palette.system.blue)
        SymbolTile("internaldrive.fill", palette.system.gray)
        SymbolTile("hand.raised.fill", palette.system.blue)
        Glyph("timer")
        Glyph("clock.arrow.circlepath")
        ProgressView()
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.l), verticalAlignment = Alignment.CenterVertically) {
        TightLabel("想对了", "checkmark", IosTextStyle.subheadline, color = palette.secondary,
            weight = FontWeight.SemiBold)
        TightLabel("原文依据", "text.quote", IosTextStyle.caption, color = palette.secondary,
            weight = FontWeight.SemiBold)
        SpeakerButton(samples.maisonSound)
    }

}
