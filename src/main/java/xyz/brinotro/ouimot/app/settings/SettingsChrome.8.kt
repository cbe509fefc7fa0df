package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.textStyle

// ── FieldRow: BasicTextField nested in a row, IME name/type ───────────────────

/** Whether the settings field rows accept input. */
private val LocalRowsEnabled = compositionLocalOf { false }
/**
 * This is only a minimum, so a taller font can still make the row grow.
 */
private val RowPitch = 52.4.dp
private val RowPadding = 11.dp

/**
 * The inline editable row: the shared [IosTextStyle] type, a minimum row
 * height, the optional inset separator, and the accent caret.
 */
@Composable
internal fun FieldRow(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    kind: FieldKind,
    separator: Dp? = null,
    focusRequester: FocusRequester? = null,
    imeAction: ImeAction = ImeAction.Done,
    onSubmit: () -> Unit = {},
) {
    val c = LocalPalette.current
    val inset = listMargin()
    // Code uses title3 with tabular figures so digits keep equal widths. The placeholder below
    // picks the same style to match.
    val textStyle = when (kind) {
        FieldKind.Code -> textStyle(
            IosTextStyle.title3.size, c.label, FontWeight.Normal, LocalFonts.current.text,
            lineHeight = IosTextStyle.title3.lineHeight, tabularNums = true,
        )
        else -> textStyle(
            IosTextStyle.body.size, c.label, FontWeight.Normal, LocalFonts.current.text,
            lineHeight = IosTextStyle.body.lineHeight,
        )
    }
    val keyboardOptions = when (kind) {
        FieldKind.Email -> KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email, imeAction = imeAction,
        )
        FieldKind.Password -> KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password, imeAction = imeAction,
        )
        // NewPassword currently gets the same keyboard options as Password.
        FieldKind.NewPassword -> KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password, imeAction = imeAction,
        )
        // Code fields get the numeric password keyboard, but their digits are drawn unmasked
        // because only Password and NewPassword are transformed below.
        FieldKind.Code -> KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword, imeAction = imeAction,
        )
    }
    // The composition local defaults to false, so every row stays disabled unless an enclosing
    // provider sets it to true.
    val rowState = LocalRowsEnabled.current
    // onAny sends every IME action to onSubmit, whatever imeAction was requested.
    BasicTextField(
        value = value, onValueChange = onValue, enabled = rowState,
        singleLine = true, textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(onAny = { onSubmit() }),
        cursorBrush = SolidColor(c.accent),
        visualTransformation = if (kind == FieldKind.Password || kind == FieldKind.NewPassword) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RowPitch)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .then(
                if (separator != null) {
                    // The line runs from the separator inset at the start to the list margin at
                    // the end. It sits 0.5px above the bottom so the 1px stroke stays inside the
                    // row's bounds.
                    Modifier.drawBehind {
                        // Half-alpha separator along the bottom edge, inset from both sides.
                        drawLine(
                            color = c.separator.copy(alpha = c.separator.alpha * 0.5f),
                            start = Offset(separator.toPx(), size.height - 0.5f),
                            end = Offset(size.width - inset.toPx(), size.height - 0.5f),
                            strokeWidth = 1f,
                        )
                    }
                } else Modifier,
            ),
        decorationBox = { inner ->
            // Placeholder and field share the padded, start-centered box.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = inset, vertical = RowPadding),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only while the value is empty. It is emitted before the
                // field, so the caret draws over it.
                if (value.isEmpty()) {
                    Txt(
                        placeholder,
                        if (kind == FieldKind.Code) IosTextStyle.title3 else IosTextStyle.body,
                        c.tertiary,
                        maxLines = 1,
                    )
                }
                inner()
            }
        },
    )
}
