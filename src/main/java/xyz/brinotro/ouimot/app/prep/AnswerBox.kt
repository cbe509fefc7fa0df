/*
 * Renders one labelled answer field: a caption row showing the live word count against an optional
 * range, above a bordered text field. Each edit updates a locally remembered field value and is
 * also passed out through onText as plain text. While focused, the field registers an insert
 * callback with the shared accent holder from LocalPrepAccents, so accent buttons elsewhere can
 * insert a letter into whichever field has focus.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlin.ranges.IntRange
import xyz.brinotro.ouimot.app.session.inserting
import xyz.brinotro.ouimot.app.session.rememberFieldValue
import xyz.brinotro.ouimot.app.session.FrenchInput
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.hairline
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.study.ExamText

// Answer box: a label with a word count beside it, above a text field.
@Composable
internal fun AnswerBox(
    label: String,
    text: String,
    onText: (String) -> Unit,
    range: IntRange?,
    minHeight: Dp,
    editable: Boolean,
) {
    val palette = localPalette.current
    // One shape is shared by the background and the hairline border, so both follow the same
    // corners.
    val shape = RoundedCornerShape(Style.innerCorner)
    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Row(verticalAlignment = Alignment.Top) {
            Txt(
                text = label,
                style = IosTextStyle.caption,
                color = palette.secondary,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).alignByBaseline(),
            )
            // Both the caption and the count align by baseline so text of different sizes sits on
            // one line; the count is recomputed from the caller's text on each recomposition.
            WordCount(ExamText.wordCount(text), range, null, modifier = Modifier.alignByBaseline())
        }
        val accents = LocalPrepAccents.current
        // Insert at the last-known cursor, not the end — read it at tap time.
        val (value, onValueChange) = rememberFieldValue(text)
        // Holding the latest value in state lets the insert lambda below, remembered only per
        // onText, read the current selection rather than the one captured when it was created.
        val state = androidx.compose.runtime.rememberUpdatedState(value)
        val onInsert = remember(onText) {
            { letter: String ->
                val updated = state.value.inserting(letter)
                // The local value carries the selection, so it is updated along with the caller,
                // who receives only the string.
                onValueChange(updated)
                onText(updated.text)
            }
        }
        FrenchInput {
            // On focus the field claims the accent target; on losing focus it clears the target
            // only if it still holds this field's lambda, so another field that gained focus first
            // keeps its claim.
            BasicTextField(
            value = value,
            onValueChange = {
                onValueChange(it)
                onText(it.text)
            },
            enabled = editable,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .onFocusChanged { if (it.isFocused) accents?.target = onInsert else if (accents?.target == onInsert) accents?.target = null }
                .background(palette.surface, shape)
                .hairline(shape)
                .padding(Space.m),
            textStyle = TextStyle(color = palette.label, fontSize = IosTextStyle.body.size),
            cursorBrush = SolidColor(localPalette.current.system.teal),
            decorationBox = { inner ->
                Box {
                    // The placeholder follows the caller's text, not the local value, and drawing
                    // it before inner() keeps the field's own text layer on top.
                    if (text.isEmpty()) {
                        Txt(label, style = IosTextStyle.body, color = palette.tertiary)
                    }
                    inner()
                }
            },
        )
        }
    }
}
