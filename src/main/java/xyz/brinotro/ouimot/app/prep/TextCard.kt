/*
 * Renders two text blocks for preparation screens: a card with body text and a spoken-dialogue
 * transcript. Both read colours from the localPalette composition local and stack their children
 * in a column spaced by Space.s. Each wraps its body in a SelectionContainer so the user can
 * select and copy it. TextCard drops its optional headline and footnote based on its inputs, while
 * Transcript builds one styled string per turn.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.inset
import xyz.brinotro.ouimot.app.ui.localFonts
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.content.ExamItem

/** A card with an optional serif headline, a selectable body text and an optional footnote. */
@Composable
fun TextCard(title: String, text: String, note: String?) {
    val p = localPalette.current
    Column(Modifier.inset(Space.hero), verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // An empty title leaves out the headline row entirely, so the column starts directly with
        // the body.
        if (title.isNotEmpty()) {
            Txt(title, IosTextStyle.headline, p.label, FontWeight.SemiBold,
                family = localFonts.current.serif)
        }
        // The explicit 23.3 sp line height replaces whatever line height the sentence style
        // carries.
        SelectionContainer {
            Txt(
                AnnotatedString(text),
                Style.sentence(IosTextStyle.body).copy(lineHeight = 23.3.sp),
                p.label,
            )
        }
        // A null note renders nothing. Otherwise the note is shown with an info icon in the
        // secondary colour.
        note?.let { IconLabel(it, "info.circle", IosTextStyle.footnote, color = p.secondary) }
    }
}

/** Selectable transcript: each turn shows its speaker label followed by its French text. */
@Composable
fun Transcript(turns: List<ExamItem.Turn>) {
    val p = localPalette.current
    val fonts = localFonts.current
    Column(
        Modifier.inset().semantics { contentDescription = "文稿" },
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        IconLabel(
            "文稿", "text.quote", IosTextStyle.subheadline, color = p.secondary,
            weight = FontWeight.SemiBold,
        )
        SelectionContainer {
            // One selection container spans all turns, so a selection can run across turn
            // boundaries. An empty list shows only the header.
            Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                turns.forEach { turn ->
                    Txt(
                        buildAnnotatedString {
                            // The speaker prefix is footnote-sized and in the secondary colour,
                            // and two spaces separate it from the text: speaker "A" yields "A  "
                            // followed by textFr.
                            withStyle(
                                SpanStyle(
                                    color = p.secondary,
                                    fontSize = IosTextStyle.footnote.size,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = fonts.text,
                                )
                            ) { append("${turn.speaker}  ") }
                            append(turn.textFr)
                        },
                        Style.sentence(IosTextStyle.body),
                        p.label,
                    )
                }
            }
        }
    }
}
