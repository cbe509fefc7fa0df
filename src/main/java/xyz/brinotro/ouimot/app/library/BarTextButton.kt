/*
 * Draws a fixed-height pill button whose whole surface, horizontal padding included, responds to
 * taps only while enabled, and whose label colour marks the disabled state.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt

// Pill-shaped text button used in the library chrome, with its shadow,
// tinted background, click handling and centred single-line label.
@Composable
fun BarTextButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The palette from the composition supplies both the pill fill and the two label colours used
    // below.
    val p =
        LocalPalette.current
    // Modifier order matters: the shadow comes before the fill so it renders beneath it, and
    // clickable comes before padding so the padded edges also take taps.
    Box(
        modifier =
            modifier
                .height(44.dp)
                .shadow(
                    elevation = 10.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.06f),
                    spotColor = Color.Black.copy(alpha = 0.10f),
                )
                .background(p.chrome, CircleShape)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = Space.m),
        contentAlignment = Alignment.Center,
    ) {
        // With enabled false, taps are ignored and the label switches to p.tertiary, while the
        // fill and shadow stay unchanged.
        Txt(
            title,
            IosTextStyle.body,
            if (enabled) p.label else p.tertiary,
            FontWeight.Medium,
            maxLines = 1,
        )
    }
}
