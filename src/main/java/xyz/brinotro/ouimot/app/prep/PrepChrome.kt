/*
 * Shared Compose chrome for the prep screens: a floating top bar whose backdrop fades in on
 * scroll, grouped list sections with rows, dividers and text styles, and several button styles.
 * Every piece reads its colours from LocalPalette, and most take their side insets from
 * listMargin, so rows, headers, footers and bar slots line up on the same edges. The buttons share
 * one pattern. A remembered MutableInteractionSource reports the pressed state, and that state
 * drives alpha or pressFeel in place of a ripple. No call order is needed beyond being inside
 * composition.
 */
package xyz.brinotro.ouimot.app.prep

import android.text.format.DateFormat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.library.BarHeight
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.Foreground
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.foreground
import xyz.brinotro.ouimot.app.ui.pressFeel
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.app.ui.singleLine
import xyz.brinotro.ouimot.app.ui.symbolSize

/**
 * Draws a full-width bar with a leading slot, a centred title and a trailing slot, each 44dp tall,
 * over an optional backdrop. The backdrop's opacity follows scrolled through an animation.
 * titleAlpha lets the caller fade the title apart from the backdrop.
 */
@Composable
internal fun FloatingBar(
    scrolled: Boolean,
    modifier: Modifier = Modifier,
    titleAlpha: Float = 1f,
    leading: @Composable BoxScope.() -> Unit = {},
    trailing: @Composable BoxScope.() -> Unit = {},
    title: @Composable () -> Unit = {},
) {
    val p = LocalPalette.current
    // edge moves toward 1 when scrolled turns true and back toward 0 when it turns false, over a
    // tween of Style.Motion.millis(0.2) milliseconds.
    val edge by animateFloatAsState(
        targetValue = if (scrolled) 1f else 0f,
        animationSpec = tween(Style.Motion.millis(0.2)),
        label = "edge",
    )
    val margin = listMargin()

    Box(modifier.fillMaxWidth()) {
        // Once edge has fully returned to 0, the backdrop leaves composition, so an unscrolled bar
        // draws nothing behind its slots.
        if (edge > 0f) {
            // matchParentSize adds no size of its own, so the backdrop spans exactly the bar box
            // below: status bar plus BarHeight plus Space.xs.
            Column(Modifier.matchParentSize().alpha(edge)) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .background(p.page),
                )
                // The solid band covers the status bar, the Space.xs top gap and the 44dp button
                // slot. The weighted fade below gets the rest, BarHeight minus 44dp, which is zero
                // if BarHeight is 44dp or less.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(Space.xs + 44.dp)
                        .background(p.page),
                )
                // The gradient runs from opaque page colour to transparent. Content scrolled under
                // the bar's lower edge therefore shows through gradually instead of being cut off
                // at a hard line.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(
                            Brush.verticalGradient(
                                0f to p.page,
                                1f to p.page.copy(alpha = 0f),
                            ),
                        ),
                )
            }
        }
        // This box fixes the bar's own height: the status-bar inset plus BarHeight plus Space.xs.
        // The matchParentSize backdrop above takes its size from it.
        Box(Modifier.fillMaxWidth().statusBarsPadding().height(BarHeight + Space.xs)) {
            // Padding of 56dp plus margin on both sides keeps the centred title clear of leading
            // and trailing content up to 56dp wide.
            Box(
                Modifier.fillMaxWidth().height(BarHeight).padding(horizontal = 56.dp + margin),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.alpha(titleAlpha)) { title() }
            }
            // Leading sits at the default top-start. Both side slots are pushed down by Space.xs,
            // but the title box is not, so it centres in the full BarHeight.
            Box(
                Modifier.padding(start = margin, top = Space.xs).height(44.dp),
                contentAlignment = Alignment.CenterStart,
            ) { leading() }
            // TopEnd alignment, together with end padding equal to the leading slot's start
            // padding, mirrors the leading slot on the right.
            Box(
                Modifier.align(Alignment.TopEnd).padding(top = Space.xs, end = margin).height(44.dp),
                contentAlignment = Alignment.CenterEnd,
            ) { trailing() }
        }
    }
}

/**
 * Fills with solid page colour for the top 80% of the element's height and fades to transparent
 * over the last 20%. For example, on a 50dp element it is solid for 40dp and fades over the final
 * 10dp.
 */
@Composable
internal fun Modifier.paperEdge(): Modifier {
    val p = LocalPalette.current
    return background(
        Brush.verticalGradient(0f to p.page, 0.8f to p.page, 1f to p.page.copy(alpha = 0f)),
    )
}

/**
 * Draws a 44dp pill in the chrome colour with the same shadow values as BarSymbolButton. Because
 * shadow has a positive elevation, it clips by default, so the row content is clipped to the
 * circle shape. Padding comes after the background, which insets the content inside the pill.
 */
@Composable
internal fun BarCapsule(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val p = LocalPalette.current
    Row(
        modifier
            .height(44.dp)
            .shadow(
                10.dp,
                CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.06f),
                spotColor = Color.Black.copy(alpha = 0.10f),
            )
            .background(p.chrome, CircleShape)
            .padding(horizontal = Space.s),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The whole section is inset by margin. The header and footer are inset by margin again, so their
 * text starts where ListRow content starts inside the rounded surface.
 */
@Composable
internal fun ListSection(
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalPalette.current
    val margin = listMargin()
    Column(modifier.fillMaxWidth().padding(horizontal = margin)) {
        header?.let {
            // The heading semantics let accessibility services treat the header as a section
            // title. Foreground tints its content secondary unless that content sets its own
            // colour.
            Box(
                Modifier.padding(start = margin, end = margin, bottom = 11.dp)
                    .semantics { heading() },
            ) {
                Foreground(p.secondary) { it() }
            }
        }
        // clipToBounds clips row content to this column's rectangular bounds.
        Column(
            Modifier
                .fillMaxWidth()
                .background(p.surface, RoundedCornerShape(Corner.group))
                .clipToBounds(),
        ) { content() }
        footer?.let {
            // Trimming 13dp off the footer's reported height makes whatever follows the section
            // start 13dp higher, overlapping the footer's bottom space.
            Box(Modifier.padding(start = margin, top = 7.dp, end = margin).trimBottom(13.dp)) {
                it()
            }
        }
    }
}

// Lays the content out at full size but reports a shorter height, so it overhangs at the bottom.
internal fun Modifier.trimBottom(by: Dp): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // For example, at density 1 a 40px footer with a 13dp trim reports 27px. If the content is
        // only 10px tall, the result would be negative, so the floor keeps the height at 0.
        val reduced = (placeable.height - by.roundToPx()).coerceAtLeast(0)
        // The width is unchanged and the content is placed at the top. The overhang therefore
        // falls only below the reported bottom, and it stays visible unless a parent clips.
        layout(placeable.width, reduced) {
            placeable.place(0, 0)
        }
    }

/**
 * Body style in SemiBold. The default colour is read from the palette where the call happens.
 */
@Composable
internal fun SectionHeader(text: String, color: Color = LocalPalette.current.secondary) {
    Txt(text, IosTextStyle.body, color, FontWeight.SemiBold)
}

/**
 * Footnote style at regular weight, in secondary by default.
 */
@Composable
internal fun SectionNote(text: String, color: Color = LocalPalette.current.secondary) {
    Txt(text, IosTextStyle.footnote, color)
}

/**
 * The row is at least 52dp tall. It becomes clickable only when onClick is non-null. rowButton
 * comes before padding, so the tap target includes the padded area.
 */
@Composable
internal fun ListRow(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    vertical: Dp = 14.5.dp,
    content: @Composable RowScope.() -> Unit,
) {
    val margin = listMargin()
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (onClick != null) Modifier.rowButton(onClick = onClick) else Modifier)
            .padding(horizontal = margin, vertical = vertical),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The height is exactly one physical pixel, converted to dp. At density 3 that is about 0.333dp.
 * Both ends default to the list margin, and a leading of glyphTextStart() would start the line
 * under row text.
 */
@Composable
internal fun ListDivider(leading: Dp = listMargin(), trailing: Dp = listMargin()) {
    val p = LocalPalette.current
    val hairline = with(LocalDensity.current) { 1.toDp() }
    Box(
        Modifier.fillMaxWidth().padding(start = leading, end = trailing).height(hairline)
            .background(p.separator.copy(alpha = 0.5f)),
    )
}

// Where row text starts after the glyph: margin + the 28dp glyph column + gap.
@Composable
internal fun glyphTextStart(): Dp = listMargin() + 28.dp + Space.s

@Composable
internal fun RowChevron() {
    val p = LocalPalette.current
    // A 17sp SemiBold chevron in tertiary colour marks a row that leads somewhere.
    SfSymbol("chevron.right", 17.sp, p.tertiary, weight = FontWeight.SemiBold)
}

/**
 * A text-only button with no ripple. It shows 0.35 alpha when disabled and 0.3 while pressed, with
 * disabled taking precedence. enabled also switches off clickable, so a disabled link ignores
 * taps.
 */
@Composable
internal fun LinkButton(
    title: String,
    style: IosTextStyle = IosTextStyle.body,
    modifier: Modifier = Modifier,
    weight: FontWeight = style.weight,
    color: Color = LocalPalette.current.accent,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Remembering the interaction source keeps one instance across recompositions. A new instance
    // on each recomposition would drop the pressed state in the middle of a press.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Txt(
        title,
        style,
        color,
        weight,
        modifier = modifier
            .alpha(if (!enabled) 0.35f else if (pressed) 0.3f else 1f)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
    )
}

/**
 * A pill button filled with the accent colour. While pressed, the fill drops to 85% alpha and
 * pressFeel applies. When disabled, it uses the plain fill colour with tertiary text.
 */
@Composable
internal fun ProminentCapsule(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // clickable comes before the background and padding, so the whole pill, including its padding,
    // is the tap target.
    Box(
        modifier
            .pressFeel(pressed)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .background(
                if (enabled) p.accentFill.copy(alpha = if (pressed) 0.85f else 1f) else p.fill,
                CircleShape,
            )
            .heightIn(min = 34.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Txt(title, IosTextStyle.body, if (enabled) Color.White else p.tertiary, maxLines = 1)
    }
}

@Composable
internal fun ContentUnavailable(
    title: String,
    systemImage: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    // spacedBy with CenterVertically keeps Space.s gaps between the items. It also centres the
    // group when the column is given more height than its content needs.
    Column(
        modifier.fillMaxWidth().padding(horizontal = Space.xl, vertical = Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.s, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SfSymbol(systemImage, 52.sp, p.secondary, weight = FontWeight.Normal)
        Txt(title, IosTextStyle.title2, p.label, FontWeight.Bold, align = TextAlign.Center)
        Txt(description, IosTextStyle.subheadline, p.secondary, align = TextAlign.Center)
    }
}

// Whether the device clock is set to 24-hour format.
@Composable
internal fun uses24Hour(): Boolean {
    val context = LocalContext.current
    // The setting is read once per context and cached. A change to the system setting while this
    // stays composed is not seen until the context changes.
    return remember(context) { DateFormat.is24HourFormat(context) }
}

// Symbol centred in a box one text line tall, placed before the text.
@Composable
internal fun IconLabel(
    text: String,
    systemImage: String,
    style: IosTextStyle,
    modifier: Modifier = Modifier,
    color: Color = foreground(),
    iconColor: Color = color,
    weight: FontWeight = style.weight,
    iconWidth: Dp = 20.dp,
    gap: Dp = 6.dp,
) {
    // The icon box is as tall as one line of the resolved font, converted from pixels to dp. The
    // symbol therefore centres on the first text line, and Top alignment keeps it there when the
    // text wraps.
    val font = Style.font(style, weight)
    val height = with(LocalDensity.current) { singleLine(font).toDp() }
    // mergeDescendants makes accessibility services read the symbol and the text as one node.
    Row(
        modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.height(height).widthIn(min = iconWidth),
            contentAlignment = Alignment.Center,
        ) {
            // Text weights above Medium, such as SemiBold or Bold, get a SemiBold symbol. Medium
            // and lighter weights get a Normal one.
            SfSymbol(
                systemImage,
                symbolSize(style),
                iconColor,
                weight = if (weight > FontWeight.Medium) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
        Txt(text, style, color, weight)
    }
}

/**
 * A 44dp circular icon button with the same shadow values as BarCapsule, so the two match when
 * placed side by side in a bar. It shows only a symbol, so description supplies its accessibility
 * label. clickable is set before shadow and background, so the full 44dp is tappable.
 */
@Composable
internal fun BarSymbolButton(
    systemName: String,
    description: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Box(
        modifier
            .size(44.dp)
            .pressFeel(pressed)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .shadow(
                10.dp,
                CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.06f),
                spotColor = Color.Black.copy(alpha = 0.10f),
            )
            .background(p.chrome, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        SfSymbol(systemName, 24.sp, p.label, weight = FontWeight.Medium)
    }
}
