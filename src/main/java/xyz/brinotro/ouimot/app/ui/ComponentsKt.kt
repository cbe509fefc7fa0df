/*
 * Builds two themed building blocks: a padded card container and a labelled figure. Both read the
 * palette, and Amount also the fonts, from composition locals when they compose. Card hands its
 * padding and background to the card modifier and lays out its content top-left. Amount stacks a
 * dot-and-label row over a large value.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * When no background is passed, the default comes from the current palette's surface colour.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = Space.m,
    background: Color = localPalette.current.surface,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier = modifier.card(padding = padding, background = background),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    content = content,
)

// A label with a tinted 8 dp dot beside it over a big number in the figure font.
@Composable
fun Amount(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The palette is read once, so the label takes its secondary colour while the dot and value
    // share the caller's color.
    val p = localPalette.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(color, CircleShape),
            )
            Spacer(Modifier.width(6.dp))
            Txt(label, size = 17.sp, color = p.secondary, weight = FontWeight.Medium)
        }
        // This uses the same 6 dp as the gap between dot and label, so spacing stays even both
        // across and down.
        Spacer(Modifier.height(6.dp))
        // The value uses the caller's color, the same as the dot, which visually links the figure
        // to its label.
        Txt(value, 40.sp, color = color, weight = FontWeight.ExtraBold, family = localFonts.current.figure)
    }
}
