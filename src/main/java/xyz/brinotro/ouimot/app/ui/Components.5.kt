package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** iOS grouped list section: optional header, clipped surface group, optional footnote. */
@Composable
fun Group(
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalPalette.current
    Column(modifier = Modifier.padding(horizontal = Space.page)) {
        if (header != null) {
            // The extra start padding lines the header up with the row text inside the group, and
            // heading semantics lets screen readers jump between sections.
            Txt(
                header,
                fontSize = 17.sp,
                color = p.secondary,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(start = Space.page, top = Space.s, bottom = Space.xs)
                    .semantics { heading() },
            )
        }
        // Clip comes before background so both the surface fill and the rows are cut to the
        // rounded corners; the other order would paint square corners.
        Column(modifier = Modifier.clip(RoundedCornerShape(Corner.group)).background(p.surface)) {
            content()
        }
        // A null footer adds no space, but an empty string still adds its padding.
        if (footer != null) {
            Txt(
                footer,
                style = IosTextStyle.footnote,
                color = p.secondary,
                modifier = Modifier.padding(start = Space.page, top = Space.xs, end = Space.page),
            )
        }
    }
}
