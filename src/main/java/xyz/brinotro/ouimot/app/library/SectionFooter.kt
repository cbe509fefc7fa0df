/*
 * Composable layout helpers for list sections: footnote-style footer text, a one-pixel divider
 * line, a sentence text style with extra line height and a column wrapper with fixed spacing.
 * Colors come from the palette provided through LocalPalette, so these must be called inside a
 * composition that provides it.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt

/**
 * The default color is read from the current palette at each call, so it follows whatever palette
 * is provided there.
 */
@Composable
fun SectionFooter(text: String, color: Color = LocalPalette.current.secondary) {
    Txt(text, IosTextStyle.footnote, color)
}

@Composable
fun SectionDivider(inset: Dp = listMargin()) {
    val palette = LocalPalette.current
    // Converting one pixel to Dp keeps the line exactly one physical pixel thick at any density;
    // at density 3 it is about 0.33dp.
    val lineHeight = with(LocalDensity.current) { 1.toDp() }
    // Padding comes before background, so the inset trims the drawn line on both sides instead of
    // only shifting it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = inset)
            .height(lineHeight)
            .background(palette.separator.copy(alpha = 0.5f))
    )
}

/** Sentence style with a line height 3sp taller than the base style's. */
@Composable
fun sentenceStyle(style: IosTextStyle): TextStyle =
    Style.sentence(style).copy(lineHeight = (style.lineHeight.value + 3f).sp)

/**
 * Spacing goes through Arrangement.spacedBy, so gaps appear only between children, never before
 * the first or after the last.
 */
@Composable
fun VStack(
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    alignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier, Arrangement.spacedBy(spacing), alignment, content)
}
