package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.symbolSize

/** Default pitch of a settings row. */
private val RowPitch = 52.4.dp

/**
 * Tappable row that opens [url] through the platform URI handler: the caller's
 * content on the left, then a spacer and a tinted SF Symbol
 * (`arrow.up.forward`, footnote, semibold, `tertiary`). A failure to open the
 * URL is ignored.
 */
@Composable
internal fun OutboundRow(
    url: String,
    separator: Dp? = null,
    pitch: Dp = RowPitch,
    content: @Composable RowScope.() -> Unit,
) {
    val handler = LocalUriHandler.current
    // Keyed on handler and url so the same lambda survives recomposition and changes only when
    // either does. Any exception from openUri, such as no app able to open the URL, is caught and
    // dropped, so a tap cannot crash.
    val onClick: () -> Unit = remember(handler, url) { { runCatching { handler.openUri(url) } } }
    ListRow(onClick = onClick, separator = separator, pitch = pitch) {
        // Weight 1 gives the caller's content all width left over, which keeps the arrow pinned to
        // the trailing edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        // Keeps a gap before the arrow even when the content fills its share.
        Spacer(Modifier.width(Space.S))
        val palette = LocalPalette.current
        SfSymbol(
            symbol = "arrow.up.forward",
            size = symbolSize(IosTextStyle.footnote),
            tint = palette.tertiary,
            weight = FontWeight.SemiBold,
        )
    }
}
