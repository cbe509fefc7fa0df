package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import xyz.brinotro.ouimot.app.session.AccentKeys
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt

/** 多行答案输入框；聚焦时把插入函数登记为 [keys] 的目标。 */
@Composable
private fun AnswerBox(
    answer: String,
    onAnswer: (String) -> Unit,
    label: String,
    minHeight: Dp = 96.dp,
    enabled: Boolean = true,
    keys: AccentKeys? = null,
) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(Style.innerCorner)
    // 选区由本地 TextFieldValue 维护，调用方只收文本。
    val state = remember {
        // The cursor starts after the last character, e.g. answer "oui" gives TextRange(3).
        // Because remember has no key, later changes to answer from outside do not reset the text
        // shown here.
        mutableStateOf(TextFieldValue(answer, TextRange(answer.length)))
    }
    val (field, setField) = state
    // 插页键盘的输入：替换当前选区，光标移到插入内容之后。
    val insert: (String) -> Unit = remember(state, onAnswer) {
        { text: String ->
            val current = state.value
            // Using min and max means a selection made backwards still gives a valid range. For
            // example, with "le chat" and selection (7,3), inserting "é" replaces 3..7 to give "le
            // é" and puts the cursor at 4.
            val start = current.selection.min
            val updated = current.text.replaceRange(start, current.selection.max, text)
            // The lambda is remembered, so it reads state.value on each call rather than the
            // captured field, which would be stale after the first edit.
            state.value = TextFieldValue(updated, TextRange(start + text.length))
            onAnswer(updated)
        }
    }
    // Changes that only move the cursor or selection update local state but skip onAnswer, since
    // the text still equals answer. On focus loss, keys.target is cleared only if it still holds
    // this field's insert, so a field that has just taken focus keeps its registration.
    BasicTextField(
        value = field,
        onValueChange = { v ->
            setField(v)  // 即时回显
            if (v.text != answer) onAnswer(v.text)
        },
        enabled = enabled,
        textStyle = Style.sentence(IosTextStyle.body).copy(color = palette.label),
        cursorBrush = SolidColor(palette.accent),
        // 句首大写、关闭自动更正，并提示使用法语键盘。
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Text,
            hintLocales = LocaleList("fr"),
        ),
        decorationBox = { inner ->
            Box(modifier = Modifier.padding(horizontal = 13.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart) {
                // The placeholder checks the answer parameter, not the local text, so it
                // disappears only once the caller passes back non-empty text.
                if (answer.isEmpty() && enabled) {
                    Txt(
                        text = "Écrivez ici…",
                        style = IosTextStyle.body,
                        color = palette.tertiary,
                    )
                }
                // The inner text and cursor are drawn after the placeholder, so they sit on top of
                // it in the Box.
                inner()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .onFocusChanged { fs ->
                if (keys != null && fs.isFocused) keys.target = insert
                else if (keys != null && keys.target == insert) keys.target = null
            }
            .background(
                palette.surface,
                shape,
            )
            .border(
                with(LocalDensity.current) { 1.toDp() },
                palette.separator.copy(alpha = palette.separator.alpha * 0.5f),
                shape,
            )
            .semantics { contentDescription = label },
    )
}

// ─── 字数（WordCount）──────────────

@Composable
internal fun WordCount(
    words: Int,
    range: IntRange?,
    label: String?,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // IntRange includes both ends, so with 50..80 a count of 80 is in range, while a null range
    // never counts as out of range.
    val outOfRange = range != null &&
        words !in range
    val tail = if (range == null) "" else " · 要求 ${range.first}–${range.last} 词"
    // With a null label there is no leading space, e.g. words 12 and no range gives "12 词". Orange
    // also needs words > 0, so an empty answer with a range stays in the secondary colour.
    Txt(
        text = (label ?: "") + (if (label != null) " " else "") + "$words 词$tail",
        style = IosTextStyle.footnote,
        // 已有字数但不在要求范围内时以橙色提示
        color = if (outOfRange && words > 0) palette.system.orange
                else palette.secondary,
        modifier = modifier,
        monospacedDigits = true,
    )
}
