/*
 * Renders exam mocks as a grid of tappable cards, split into rows of one or two, where each card
 * takes an equal weighted share of its row. Tapping a card passes that mock's id to onOpen. The
 * sessions map, keyed by mock id, supplies an optional status chip for each card, and card text
 * comes from the mock's title, item count and duration.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.app.ui.Chip
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.card
import xyz.brinotro.ouimot.app.ui.cardButton

// Lays out exam mock cards in rows, with the column count chosen by font scale.
@Composable
internal fun MockGrid(
    mocks: List<ExamMock>,
    sessions: Map<String, String>,
    onOpen: (String) -> Unit,
) {
    val p = LocalPalette.current
    val density = LocalDensity.current
    // Collapse to one column at large font scales; otherwise two columns fill the width.
    val cols = if (density.fontScale >= 1.6f) 1 else 2
    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // With two columns, five mocks chunk into rows of 2, 2 and 1, and the last row gets one
        // padding spacer. An empty list yields no rows.
        for (pair in mocks.chunked(cols)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.Top,
            ) {
                for (mock in pair) {
                    // Keyed on onOpen and mock, so the click lambda is rebuilt only when either
                    // changes and stays the same object across other recompositions.
                    val open = remember(onOpen, mock) { { onOpen(mock.id) } }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .cardButton(onClick = open)
                            .card(),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Minimum card height; heightIn won't shrink below content, so
                        // taller cards still grow.
                        Column(
                            modifier = Modifier.heightIn(min = 112.dp),
                            verticalArrangement = Arrangement.spacedBy(Space.xxs),
                        ) {
                            Row(
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Glyph("timer")
                                Spacer(Modifier.weight(1f))
                                // A mock with no entry in sessions shows no chip. Only a status
                                // equal to that exact literal gets Style.caution, and every other
                                // string gets Style.good.
                                sessions[mock.id]?.let { status ->
                                    Chip(
                                        status,
                                        color = if (status == "进行中") Style.caution else Style.good,
                                    )
                                }
                            }
                            // Takes the spare height inside the 112dp minimum, pushing the title
                            // and caption to the bottom, and keeps at least a Space.s gap.
                            Spacer(Modifier.weight(1f).heightIn(min = Space.s))
                            Txt(AnnotatedString(mock.titleZh), Style.ordinal(IosTextStyle.title3), p.label)
                            // The duration is given in seconds and is formatted by PrepHome.hours.
                            Txt(
                                "${mock.itemCount} 题 · 约 ${PrepHome.hours(mock.durationSeconds)}",
                                IosTextStyle.caption,
                                p.secondary,
                            )
                        }
                    }
                }
                // Pad a short last row so its cards keep the same width.
                repeat(cols - pair.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
