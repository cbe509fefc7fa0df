package xyz.brinotro.ouimot.app.session

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.intl.LocaleList

class FrenchInputMethodRequest(
    private val request: PlatformTextInputMethodRequest,
    private val type: Int,
) : PlatformTextInputMethodRequest {
    override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
        val connection = request.createInputConnection(outAttributes)
        // Set after the wrapped request has filled outAttributes, so this type replaces whatever
        // input type it chose.
        outAttributes.inputType = type
        return connection
    }
}

/**
 * French answer fields: the keyboard is asked for no suggestions, so what the learner spells,
 * accents included, reaches the check unchanged.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FrenchInput(enabled: Boolean = true, content: @Composable () -> Unit) {
    if (!enabled) return content()
    InterceptPlatformTextInput({ request, next ->
        next.startInputMethod(FrenchInputMethodRequest(request, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
    }, content)
}

/** Keyboard options for a French answer: no capitals, no autocorrect, a French layout hint. */
fun frenchKeyboard(imeAction: ImeAction) = KeyboardOptions(
    capitalization = KeyboardCapitalization.None,
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Text,
    imeAction = imeAction,
    hintLocales = LocaleList("fr"),
)

/**
 * The field value for [text], keeping the cursor and selection while the text is the same; a
 * text changed from outside (cleared, switched) replaces it with the cursor at the end.
 */
@Composable
fun rememberFieldValue(text: String): MutableState<TextFieldValue> {
    val state = remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    if (state.value.text != text) state.value = TextFieldValue(text, TextRange(text.length))
    return state
}

/** Replaces the selection with [letter] and puts the cursor after it. */
fun TextFieldValue.inserting(letter: String): TextFieldValue {
    val start = selection.min
    return TextFieldValue(text.replaceRange(start, selection.max, letter), TextRange(start + letter.length))
}
