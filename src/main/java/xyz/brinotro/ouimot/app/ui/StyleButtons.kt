/*
 * Builds the app's button family and two layout helpers in Compose. Each public button has a
 * content-slot form and a title form. The content-slot form passes a size, padding, foreground
 * color and press-aware background lambda to the private StyledButton shell. The title form fills
 * that slot through ButtonLabel. StyledButton owns one interaction source per button, so one
 * pressed flag drives both pressFeel and the background in the same recomposition. ActionBar
 * measures its bar and hands that height back to the content as bottom padding, and
 * titleWhenScrolled turns a scroll offset into a threshold boolean.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Button label: tight icon + text, or centered text when there is no icon. */
@Composable
private fun ButtonLabel(
    title: String,
    systemImage: String?,
    style: IosTextStyle,
    weight: FontWeight = style.weight,
) {
    // With an icon name, TightLabel keeps icon and text together. Without one, the text is
    // centered, which matters because StyledButton stretches the row to full width.
    if (systemImage != null) TightLabel(title, systemImage, style = style, weight = weight)
    else Txt(title, style = style, weight = weight, align = TextAlign.Center)
}

/** Single button shell — size, shape, press feel. */
@Composable
private fun StyledButton(
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    minHeight: Dp,
    padding: PaddingValues,
    foreground: Color,
    background: @Composable (pressed: Boolean) -> Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; a fresh source on each pass would drop
    // the press state in the middle of a gesture.
    val source = remember { MutableInteractionSource() }
    // True only while a press on this source is in progress; it feeds both pressFeel and the
    // background lambda below.
    val pressed by source.collectIsPressedAsState()
    // Padding comes last in the chain, so the background and the click target both cover the
    // padded area. The indication is null, so the only visible press response comes from pressFeel
    // and the background lambda.
    Row(
        modifier
            .pressFeel(pressed)
            .clickable(
                interactionSource = source, indication = null, enabled = enabled,
                role = Role.Button, onClick = onClick,
            )
            .then(background(pressed))
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .padding(padding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Foreground(foreground) { content() }
    }
}

/** Primary — accent filled circle pill. */
@Composable
fun PrimaryButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    content: @Composable RowScope.() -> Unit,
) {
    // Disabled is checked before pressed, so a disabled button keeps the 0.4 fill even if a press
    // registers. An enabled, pressed button drops to 0.85, and the white text fades to 0.8 only
    // when disabled.
    val p = LocalPalette.current
    StyledButton(
        modifier, enabled, onClick,
        minHeight = 54.dp,
        padding = PaddingValues(horizontal = Space.page, vertical = Space.xs),
        foreground = Color.White.copy(alpha = if (enabled) 1f else 0.8f),
        background = { pressed ->
            Modifier.background(
                p.accentFill.copy(alpha = when {
                    !enabled -> 0.4f
                    pressed -> 0.85f
                    else -> 1f
                }),
                CircleShape,
            )
        },
        content = content,
    )
}

/**
 * Title form: fills the slot with a headline label and an optional icon; the other arguments pass
 * through unchanged.
 */
@Composable
fun PrimaryButton(
    title: String,
    modifier: Modifier = Modifier,
    systemImage: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) = PrimaryButton(modifier, enabled, onClick) {
    ButtonLabel(title, systemImage, IosTextStyle.headline)
}

/** Secondary — neutral filled circle pill, no outline. */
@Composable
fun SecondaryButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    content: @Composable RowScope.() -> Unit,
) {
    // Disabled state dims the whole button, background and text together, through one 0.5 alpha
    // rather than separate colors. Pressing multiplies the fill's own alpha by 1.6, capped at 1: a
    // fill alpha of 0.5 becomes 0.8, and 0.7 becomes 1.12, clamped to 1.
    val p = LocalPalette.current
    StyledButton(
        modifier.alpha(if (enabled) 1f else 0.5f), enabled, onClick,
        minHeight = 54.dp,
        padding = PaddingValues(horizontal = Space.page, vertical = Space.xs),
        foreground = p.label,
        background = { pressed ->
            Modifier.background(
                p.fill.copy(alpha = (p.fill.alpha * if (pressed) 1.6f else 1f).coerceAtMost(1f)),
                CircleShape,
            )
        },
        content = content,
    )
}

@Composable
fun SecondaryButton(
    title: String,
    modifier: Modifier = Modifier,
    systemImage: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) = SecondaryButton(modifier, enabled, onClick) {
    ButtonLabel(title, systemImage, IosTextStyle.headline)
}

/** Tinted — soft tinted-fill circle pill. */
@Composable
fun TintedButton(
    modifier: Modifier = Modifier,
    tint: Color = LocalPalette.current.accent,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    content: @Composable RowScope.() -> Unit,
) {
    // The fill is the tint scaled to 12% of its own alpha, rising to 20% when pressed. An opaque
    // accent thus gives a 0.12 fill, or 0.2 while held, and the text uses the full tint.
    StyledButton(
        modifier, enabled, onClick,
        minHeight = 50.dp,
        padding = PaddingValues(horizontal = Space.page, vertical = Space.xs),
        foreground = tint,
        background = { pressed ->
            Modifier.background(tint.copy(alpha = tint.alpha * if (pressed) 0.2f else 0.12f), CircleShape)
        },
        content = content,
    )
}

@Composable
fun TintedButton(
    title: String,
    modifier: Modifier = Modifier,
    tint: Color = LocalPalette.current.accent,
    systemImage: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) = TintedButton(modifier, tint, enabled, onClick) {
    ButtonLabel(title, systemImage, IosTextStyle.headline)
}

/** Choice — large rounded surface button with a hairline border. */
@Composable
fun ChoiceButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    content: @Composable RowScope.() -> Unit,
) {
    val p = LocalPalette.current
    // One shape is shared by the background and the hairline, so the border follows the same
    // rounded corners as the fill.
    val shape = RoundedCornerShape(Corner.inner)
    // The background lambda ignores the pressed flag, so this button's press feedback comes only
    // from pressFeel.
    StyledButton(
        modifier, enabled, onClick,
        minHeight = 56.dp,
        padding = PaddingValues(horizontal = Space.m, vertical = Space.s),
        foreground = p.label,
        background = { Modifier.background(p.surface, shape).hairline(shape) },
        content = content,
    )
}

@Composable
fun ChoiceButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) = ChoiceButton(modifier, enabled, onClick) {
    // No icon; body style with the weight raised to Medium, overriding the style's own weight.
    ButtonLabel(title, null, IosTextStyle.body, weight = FontWeight.Medium)
}

/** Bottom action bar pinned over a page fade; content gets the bar height as bottom padding. */
@Composable
fun ActionBar(
    modifier: Modifier = Modifier,
    bar: @Composable ColumnScope.() -> Unit,
    content: @Composable BoxScope.(bottomPadding: PaddingValues) -> Unit,
) {
    val p = LocalPalette.current
    // Starts at 0, so on the first frame the content gets no bottom padding. Once onSizeChanged
    // reports the bar's height, the state change recomposes the content with the real padding.
    var barHeightPx by remember { mutableIntStateOf(0) }
    // Pixel height converted with the current density; for example, 240 px at density 3 gives 80
    // dp of bottom padding.
    val barHeight = with(LocalDensity.current) { barHeightPx.toDp() }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The content is emitted before the bar, so the bar draws on top of it and the content
        // scrolls under the fade.
        content(PaddingValues(bottom = barHeight))
        // onSizeChanged sits before the navigation-bar and inner padding, so the reported height
        // includes both. The gradient runs from transparent at the top edge to 92% page color at
        // 30% of the height and opaque at the bottom.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { barHeightPx = it.height }
                .background(
                    Brush.verticalGradient(
                        0f to p.page.copy(alpha = 0f),
                        0.3f to p.page.copy(alpha = 0.92f),
                        1f to p.page,
                    )
                )
                .navigationBarsPadding()
                .padding(start = Space.page, end = Space.page, top = Space.xs + Space.s, bottom = Space.s),
            verticalArrangement = Arrangement.spacedBy(Space.xs),
            horizontalAlignment = Alignment.Start,
            content = bar,
        )
    }
}

/** True once the scroll offset passes the given fraction of the window width plus an extra offset. */
@Composable
fun titleWhenScrolled(
    scroll: ScrollState,
    widths: Float = 1f,
    plus: Dp = 0.dp,
): Boolean {
    val density = LocalDensity.current
    // windowWidth() is scaled and offset in Dp, then converted to pixels to compare with
    // ScrollState. For example, a 400 dp width with widths 0.5 and plus 16 dp gives 216 dp, or 432
    // px at density 2.
    val thresholdPx = with(density) { (windowWidth() * widths + plus).toPx() }
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scrolled
    // pixel. It is rebuilt whenever the scroll state or the threshold changes.
    val scrolled by remember(scroll, thresholdPx) { derivedStateOf { scroll.value > thresholdPx } }
    // The comparison is strict, so an offset exactly at the threshold still returns false.
    return scrolled
}
