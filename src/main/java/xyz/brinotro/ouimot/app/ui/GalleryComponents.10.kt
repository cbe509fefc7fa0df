package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the symbols page: every material symbol with its name underneath.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun symbolsPageContent(palette: Palette, columnScope: ColumnScope) {
    // Every cell is 86 dp wide, so FlowRow wraps them into evenly spaced columns, and narrower
    // screens fit fewer per row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        SfSymbols.material.keys.forEach { symbol ->
            Column(Modifier.width(86.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The size is in sp, so the symbol scales with the user's font size setting, like
                // its label.
                SfSymbol(symbol, 26.sp, palette.accent)
                Txt(symbol, 8.sp, palette.secondary, align = TextAlign.Center, max = 2)
            }
        }
    }
}

// Setters for the state held by the gallery pages.
private fun componentsGallerySamples_set(state: MutableState<Samples>, updated: Samples) {
    // Assigning a new value makes composables that read this state recompose.
    state.value = updated
}

private fun figuresPageIndex_set(state: MutableIntState, updated: Int) {
    // intValue stores the Int without boxing it.
    state.intValue = updated
}

private fun buttonsPageIndex_set(state: MutableIntState, updated: Int) {
    state.intValue = updated
}
