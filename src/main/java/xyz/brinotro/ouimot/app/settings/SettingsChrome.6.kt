package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.IosSwitch
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.symbolSize

@Composable
fun ChoiceRow(
    title: String,
    systemImage: String,
    color: Color,
    detail: String,
    chosen: Boolean,
    separator: Dp? = null,
    onClick: () -> Unit,
) {
    // Kept across recompositions until chosen changes, so the semantics block is rebuilt only
    // then. It marks the row as selected for accessibility services.
    val choiceRowSemantics = remember(chosen) {
        { semantics: SemanticsPropertyReceiver -> semantics.selected = chosen }
    }
    ListRow(Modifier.semantics(properties = choiceRowSemantics), separator, DetailRowPitch, 13.dp, onClick) {
        // Weight 1 gives the title all the width left over, which keeps the checkmark at the
        // trailing edge.
        TileTitle(title, systemImage, color, Modifier.weight(1f).padding(vertical = 2.dp), detail)
        if (chosen) SfSymbol("checkmark", 24.sp, LocalPalette.current.accent, weight = FontWeight.SemiBold)
    }
}

@Composable
fun LabelRow(text: String, systemImage: String, color: Color, style: IosTextStyle =
     IosTextStyle.body, separator: Dp? = null) {
    // Merging descendants makes the symbol and the text read as one accessibility item. The empty
    // block adds no properties of its own.
    ListRow(Modifier.semantics(mergeDescendants = true) {}, separator = separator) {
        SfSymbol(systemImage, symbolSize(style), color, weight = FontWeight.Medium)
        Spacer(Modifier.width(Space.xs + 2.dp))
        Txt(text, style, color, modifier = Modifier.weight(1f))
    }
}

/**
 * Declared on RowScope so weight can be used, which means it only works inside a row.
 */
@Composable
private fun RowScope.ToggleRowContent(title: String, systemImage: String, color: Color, checked: Boolean, onChange: (Boolean) -> Unit) {
    TileTitle(title, systemImage, color, Modifier.weight(1f))
    Spacer(Modifier.width(Space.xs))
    // Only forward real changes of the checked state.
    val changeChecked = remember(checked, onChange) { { next: Boolean -> if (next != checked) onChange(next) } }
    IosSwitch(checked, changeChecked)
}

@Composable
fun ProblemSection(problem: String) {
    ListSection {
        LabelRow(problem, "exclamationmark.circle", LocalPalette.current.secondary, style = IosTextStyle.footnote)
    }
}

private val DetailRowPitch = 72.dp
