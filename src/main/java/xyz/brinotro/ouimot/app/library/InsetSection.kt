/*
 * Renders a full-width column, inset on both sides by the list margin, that stacks an optional
 * header label, a rounded, surface-coloured group holding the caller's content, and an optional
 * footer. The header and footer are indented by the margin again, so their text sits inward of the
 * group's edges.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt

// Grouped section with an optional header, a content slot and an optional footer.
@Composable
fun InsetSection(
    modifier: Modifier = Modifier,
    header: String? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalPalette.current
    // The margin is read once and reused for the outer inset and the header and footer indents, so
    // all three stay in step.
    val margin = listMargin()

    Column(modifier = modifier.fillMaxWidth().padding(horizontal = margin)) {
        // A null header emits nothing. The heading semantics let screen readers treat the label as
        // a section title.
        header?.let {
            Txt(
                text = it,
                style = IosTextStyle.body,
                color = palette.secondary,
                weight = FontWeight.SemiBold,
                modifier =
                    Modifier
                        .padding(
                            start = margin,
                            top = 0.dp,
                            end = margin,
                            bottom = Space.xs,
                        ).semantics { heading() },
            )
        }
        // The group's clipToBounds keeps child drawing inside its rectangle.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(palette.surface, RoundedCornerShape(Corner.group))
                    .clipToBounds(),
            content = content,
        )
        // A null footer adds nothing. Otherwise it gets 7 dp of top spacing below the group and no
        // bottom padding.
        footer?.let {
            Box(
                modifier =
                    Modifier.padding(
                        start = margin,
                        top = 7.dp,
                        end = margin,
                    ),
            ) { it() }
        }
    }
}
