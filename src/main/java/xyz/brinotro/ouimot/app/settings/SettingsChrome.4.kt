package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Chevron
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SymbolTile
import xyz.brinotro.ouimot.app.ui.Txt

private val RowPitch = 52.4.dp
private val DetailRowPitch = 72.dp
private val RowPadding = 11.dp
internal val TileGap = 14.dp

@Composable
fun TileTitle(title: String, systemImage: String, color: Color, modifier: Modifier = Modifier, detail: String? = null, titleColor: Color = LocalPalette.current.label) {
    val palette = LocalPalette.current
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        SymbolTile(systemImage, color)
        Spacer(Modifier.width(TileGap))
        Column {
            Txt(title, IosTextStyle.body, color = titleColor)
            // The 2.dp gap is added only with a detail, so single-line titles get no extra space.
            detail?.let { Spacer(Modifier.height(2.dp)); Txt(it, IosTextStyle.footnote, color = palette.secondary) }
        }
    }
}

@Composable
fun NavRow(title: String, systemImage: String, color: Color, value: String? = null, detail: String? = null, separator: Dp? = null, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // Rows with a detail line need more height and padding to fit the second line of text: 72.dp
    // minimum and 13.dp padding, against 52.4.dp and 11.dp.
    ListRow(separator = separator, vPad = if (detail == null) RowPadding else 13.dp, minHeight = if (detail == null) RowPitch else DetailRowPitch, onClick = onClick) {
        // The weighted title takes all leftover width, so the value and chevron sit at the
        // trailing edge.
        TileTitle(title, systemImage, color, Modifier.weight(1f), detail = detail)
        value?.let {
            Txt(it, IosTextStyle.body, color = palette.secondary, maxLines = 1)
            Spacer(Modifier.width(6.dp))
        }
        Chevron()
    }
}

@Composable
fun TextNavRow(title: String, separator: Dp? = null, onClick: () -> Unit) {
    ListRow(separator = separator, onClick = onClick) {
        Txt(title, IosTextStyle.body, color = LocalPalette.current.linkTint)
        // The title has no weight here, so this spacer takes the slack and pushes the chevron to
        // the end.
        Spacer(Modifier.weight(1f))
        Chevron()
    }
}
