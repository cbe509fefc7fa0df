package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * Dp holds a Float, so fractional values such as 52.4 stay unrounded here; rounding happens only
 * when converted to pixels.
 */
val RowPitch = 52.4.dp
val DetailRowPitch = 72.dp

private val RowPadding = 11.dp       // vertical rhythm for standard rows
val TallRowPadding = 13.75.dp
internal val TileGap = 14.dp
private val LargeTitleTop = 8.dp
private val InlineTop = 2.dp
private val CardBottom = 20.3.dp
private val CardTop = 14.7.dp
private val HeaderTop = 8.3.dp
private val HeaderToCard = 10.25.dp
private val HeaderToFooter = 4.dp
private val CardToFooter = 8.6.dp
private val FooterBottom = 8.6.dp
private val FirstCardTop = 7.2.dp
private val FirstHeaderTop = 18.6.dp

/**
 * Tells rows whether they are rendered as enabled. Defaults to `true`.
 */
val LocalRowsEnabled: ProvidableCompositionLocal<Boolean> =
    compositionLocalOf { true }
