package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt

/** The toolbar title: a single centered line of headline text in the label color. */
@Composable
fun BarTitle(text: String) = Txt(
    text, IosTextStyle.headline, LocalPalette.current.label,
    align = TextAlign.Center, maxLines = 1,
)

/**
 * Clips the content and shifts it up by [CollapsingTitle.collapsed], shrinking the laid-out
 * height by the same amount. The measured height is stored in [state]; when
 * [CollapsingTitle.collapseWhenMeasured] is set, the title is collapsed fully once measured.
 */
fun Modifier.collapsing(state: CollapsingTitle): Modifier = this
    .clipToBounds()
    .layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minHeight = 0))
        // Recorded on every measure, so the height follows changes in content size.
        state.height = placeable.height.toFloat()
        if (state.collapseWhenMeasured) {
            // Cleared first so the full collapse happens only on the first measure. Later passes
            // keep whatever collapsed value was set since.
            state.collapseWhenMeasured = false
            state.collapsed = state.height
        }
        // Clamp so the shift never exceeds the measured height.
        val shift = state.collapsed.coerceIn(0f, placeable.height.toFloat()).roundToInt()
        // Height shrinks by shift while content is placed shift pixels higher, so the top is cut
        // off by clipToBounds. With 120 px measured and 40 collapsed, the layout is 80 px tall and
        // drawn from -40.
        layout(placeable.width, placeable.height - shift) { placeable.place(0, -shift) }
    }

/** A page title: bold largeTitle text in the label color, marked as a heading, with an optional subtitle. */
@Composable
fun PageTitle(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    inset: Dp = Space.page,
) {
    val palette = LocalPalette.current
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = inset)
            .semantics { heading() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Txt(title, IosTextStyle.largeTitle, palette.label, weight = FontWeight.Bold)
        // An empty subtitle is treated like null, so neither the spacer nor the text is added. The
        // check also smart-casts subtitle to non-null.
        if (!subtitle.isNullOrEmpty()) {
            Spacer(Modifier.height(2.dp))
            Txt(subtitle, IosTextStyle.subheadline, palette.secondary)
        }
    }
}
