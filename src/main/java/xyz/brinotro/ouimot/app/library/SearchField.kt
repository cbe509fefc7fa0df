/*
 * A controlled search bar: the caller owns both the query text and the active flag, and this code
 * only reports changes through onQuery and onActive. Gaining focus reports active, which fades the
 * field color, adds a shadow, brightens the search icon and slides in a close button. A clear
 * button shows whenever the query is non-empty. The IME search key calls onSubmit, and the
 * caller's focusRequester is attached to the text field so the caller can move focus into it.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.localFonts
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.textStyle

// Search input with a close button that slides in while the field is active.
@Composable
fun SearchField(
    query: String,
    onQuery: (String) -> Unit,
    active: Boolean,
    onActive: (Boolean) -> Unit,
    prompt: String,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onSubmit: () -> Unit = {},
) {
    val palette = localPalette.current
    // Every transition in this composable uses the tween of Style.Motion.millis(0.2), except the
    // close button's scale, so the color, icon and button changes run in step.
    val fieldColor by animateColorAsState(
        if (active) palette.chrome else palette.fill,
        tween(Style.Motion.millis(0.2)),
        label = "field",
    )
    val fonts = localFonts.current
    // One style serves both the typed text and the prompt, so the prompt sits exactly where the
    // typed text will appear.
    val textStyle = textStyle(
        IosTextStyle.body.size,
        palette.label,
        FontWeight.Normal,
        fonts.text,
    )
    Row(
        modifier.fillMaxWidth().padding(horizontal = Space.page),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field whatever width the close button leaves, so it narrows
        // smoothly as that button expands. onFocusChanged only ever reports true, so losing focus
        // does not deactivate the bar.
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .then(
                    if (active) {
                        // The shadow sits before background in the modifier chain, so it is drawn
                        // behind the filled circle and only exists while active.
                        Modifier.shadow(
                            elevation = 10.dp,
                            shape = CircleShape,
                            ambientColor = Color.Black.copy(0.06f),
                            spotColor = Color.Black.copy(0.1f),
                        )
                    } else Modifier
                )
                .background(fieldColor, CircleShape)
                .focusRequester(focusRequester)
                .onFocusChanged { focus -> if (focus.isFocused) onActive(true) },
            textStyle = textStyle,
            cursorBrush = SolidColor(palette.accent),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
            decorationBox = { inner ->
                Row(
                    Modifier.padding(horizontal = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The Animatable starts at the alpha matching the current active value (0.55
                    // inactive, 0.8 active), so the first composition shows no fade.
                    val iconTint = remember { Animatable(if (active) 0.8f else 0.55f) }
                    // Keyed on active, so each toggle cancels any running fade and animates from
                    // the current alpha, e.g. 0.55 toward 0.8 when the field gains focus.
                    LaunchedEffect(active) { iconTint.animateTo(if (active) 0.8f else 0.55f, tween(Style.Motion.millis(0.2))) }
                    SfSymbol("search", 15.sp, palette.secondaryLabel.copy(iconTint.value))
                    Spacer(Modifier.width(9.dp))
                    Box(Modifier.weight(1f)) {
                        // The prompt is stacked under the input in the same Box and shown only
                        // while the query is empty.
                        if (query.isEmpty()) {
                            Text(prompt, style = textStyle, color = palette.secondaryLabel)
                        }
                        // The decoration box calls the inner text field once, inside the weighted
                        // Box, so the editable text takes the space between the icon and the clear
                        // button.
                        inner()
                    }
                    // Visibility follows only the query, not active, so a non-empty query keeps
                    // the clear button even after closing.
                    AnimatedVisibility(
                        visible = query.isNotEmpty(),
                        enter = fadeIn(tween(Style.Motion.millis(0.2))) + scaleIn(initialScale = 0.7f, animationSpec = tween(Style.Motion.millis(0.2))),
                        exit = fadeOut(tween(Style.Motion.millis(0.2))) + scaleOut(targetScale = 0.7f, animationSpec = tween(Style.Motion.millis(0.2))),
                    ) {
                        // Clearing goes through onQuery, so the caller's state update is what
                        // hides this button and brings back the prompt.
                        IconButton(onClick = { onQuery("") }, modifier = Modifier.size(28.dp).semantics { contentDescription = "清空" }) {
                            SfSymbol("xmark.circle.fill", 14.5.sp, palette.secondaryLabel)
                        }
                    }
                }
            },
        )

        // The scale parts use their default animation spec rather than the shared tween.
        AnimatedVisibility(
            visible = active,
            enter = expandHorizontally(tween(Style.Motion.millis(0.2))) + fadeIn(tween(Style.Motion.millis(0.2))) + scaleIn(
                initialScale = 0.6f,
            ),
            exit = shrinkHorizontally(tween(Style.Motion.millis(0.2))) + fadeOut(tween(Style.Motion.millis(0.2))) + scaleOut(
                targetScale = 0.6f,
            ),
        ) {
            Row {
                Spacer(Modifier.width(Space.s))
                // This is the only place that reports inactive. It does not clear focus or the
                // query here, and a field that is still focused will not report active again until
                // it loses and regains focus.
                BarButton("close", "结束搜索") { onActive(false) }
            }
        }
    }
}
