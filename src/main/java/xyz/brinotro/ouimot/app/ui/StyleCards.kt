/*
 * Builds the shared chrome for grouped-form cards in Compose: headers, section titles, footers,
 * rows, dividers, tinted symbol tiles, chips and press modifiers. Most pieces read their colours
 * from LocalPalette when they compose and their spacing from the Space tokens, so they restyle
 * together when those change. Icon-and-text labels go through the slot-based TightLabel, which
 * measures one line of the given style and sizes the icon box to match. That keeps icons on the
 * first line even when a title wraps. CardRow places caller content in a weighted inner row with
 * an optional trailing chevron, and rowButton or cardButton add tap handling.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

// Grouped-form card chrome.

@Composable
fun CardHeader(
    title: String,
    systemImage: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    chevron: Boolean = false
) {
    val palette = LocalPalette.current
    val baseStyle = Style.cardLabel()
    // Only the title gets the extra tracking; the unmodified baseStyle is what TightLabel measures
    // to size the icon box, and the trailing text builds on it too.
    val titleStyle = baseStyle.copy(letterSpacing = Style.cardLabelTracking)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take all width left after the optional trailing text and
        // chevron, so those two stay pinned to the row's end.
        TightLabel(
            icon = {
                SfSymbol(systemImage, symbolSize(IosTextStyle.footnote), palette.accent, weight = FontWeight.SemiBold)
            },
            title = { Txt(AnnotatedString(title), titleStyle, palette.secondary) },
            style = baseStyle,
            modifier = Modifier.weight(1f)
        )

        // The trailing text is limited to one line, so a long value truncates instead of pushing
        // the row taller.
        if (trailing != null) {
            Spacer(Modifier.size(Space.xs))
            Txt(
                text = AnnotatedString(trailing),
                style = baseStyle.copy(fontFeatureSettings = "tnum"), // Monospaced digits
                color = palette.secondary,
                maxLines = 1
            )
        }

        if (chevron) {
            Spacer(Modifier.size(Space.xs))
            Symbol(
                "chevron_right",
                symbolSize(IosTextStyle.footnote),
                palette.tertiary,
                false,
                weight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
fun TightLabel(
    icon: @Composable () -> Unit,
    title: @Composable () -> Unit,
    style: TextStyle,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // singleLine(style) yields a pixel height for one line of the style, turned into dp here so
    // the icon box matches the first text line at the current density and font scale.
    val lineHeight = with(density) { singleLine(style).toDp() }

    // Top alignment plus the fixed-height icon box means a title that wraps to several lines grows
    // downward while the icon stays level with its first line.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {}, // Ensures accessibility merges children
        horizontalArrangement = Arrangement.spacedBy(Space.xxs),
        verticalAlignment = Alignment.Top
    ) {
        // Icon constrained to the height of one line to keep it centered on the first line
        Box(
            modifier = Modifier.height(lineHeight),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }
        title()
    }
}

@Composable
fun TightLabel(
    title: String,
    systemImage: String,
    style: IosTextStyle = IosTextStyle.body,
    modifier: Modifier = Modifier,
    color: Color = foreground(),
    iconColor: Color = color,
    weight: FontWeight = style.weight
) {
    // The same textStyle feeds both the visible title and the line-height measurement, so icon box
    // and text always agree.
    val textStyle = Style.font(style, weight)
    TightLabel(
        icon = {
            SfSymbol(
                systemImage,
                symbolSize(style),
                iconColor,
                weight = if (weight > FontWeight.Medium) FontWeight.SemiBold else FontWeight.Medium
            )
        },
        title = { Txt(AnnotatedString(title), textStyle, color) },
        style = textStyle,
        modifier = modifier
    )
}

@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier, trailing: String? = null) {
    val palette = LocalPalette.current
    // The end padding matches the start padding, so the title and the trailing text sit
    // symmetrically inside the card's inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = Space.xxs, top = Space.xs, end = Space.xxs)
            .semantics { heading() }, // Helps screen readers identify this as a title
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both texts align to their baseline
        Txt(
            text = title,
            style = IosTextStyle.title3,
            color = palette.label,
            weight = FontWeight.Bold,
            modifier = Modifier
                .weight(1f)
                .then(Modifier.alignByBaseline())
        )

        // alignByBaseline on both texts overrides the row's Top alignment for them, so a title3
        // title and a smaller subheadline value share one baseline.
        if (trailing != null) {
            Txt(
                text = trailing,
                style = IosTextStyle.subheadline,
                color = palette.secondary,
                modifier = Modifier.alignByBaseline()
            )
        }
    }
}

@Composable
fun CardFooter(text: String, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    // The horizontal inset here uses the same Space.xxs as SectionTitle, so footers line up with
    // section titles above the card.
    Txt(
        text = text,
        style = IosTextStyle.footnote,
        color = palette.secondary,
        modifier = modifier.padding(horizontal = Space.xxs)
    )
}

@Composable
fun SymbolTile(systemName: String, color: Color, size: Dp = 30.dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Accessibility scaling, capped at a font scale of 1.6
    val pointSize = size * min(density.fontScale, 1.6f)
    // With the default 30 dp and a font scale of 2.0, the scale is capped at 1.6, giving a 48 dp
    // tile, a corner of about 12.5 dp and a 36 sp glyph.
    val corner = pointSize * 0.26f

    Box(
        modifier = modifier
            .size(pointSize)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.18f).compositeOver(color), color)
                ),
                shape = RoundedCornerShape(corner)
            ),
        contentAlignment = Alignment.Center
    ) {
        SfSymbol(
            systemName,
            (pointSize.value * 0.75f).sp, // Convert computed dp to sp
            Color.White,
            weight = FontWeight.SemiBold
        )
    }
}

// A symbol centered in a box at least the glyph width wide, for column alignment.
@Composable
fun Glyph(systemName: String, style: IosTextStyle = IosTextStyle.title3, modifier: Modifier = Modifier) {
    // widthIn only sets a minimum, so narrow symbols get padded out to Glyph.width while wider
    // ones still take their full width.
    Box(
        modifier = modifier.widthIn(min = Glyph.width),
        contentAlignment = Alignment.Center
    ) {
        SfSymbol(systemName, symbolSize(style), LocalPalette.current.accent, weight = FontWeight.Normal)
    }
}

@Composable
fun TileLabel(
    title: String,
    systemImage: String,
    color: Color,
    detail: String? = null,
    modifier: Modifier = Modifier
) {
    val palette = LocalPalette.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile uses its default 30 dp size, scaled by font scale inside SymbolTile, so the
        // text column shifts right as the tile grows.
        SymbolTile(systemName = systemImage, color = color)
        Spacer(Modifier.size(TileLabel.gap))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Txt(text = title, style = IosTextStyle.body, color = palette.label)
            // With a null detail, neither the 2 dp spacer nor the footnote line is added, so the
            // title sits alone beside the tile.
            if (detail != null) {
                Spacer(Modifier.height(2.dp))
                Txt(text = detail, style = IosTextStyle.footnote, color = palette.secondary)
            }
        }
    }
}

// Coloured status / tag pills: the tint at 12% as the fill,
// caption semibold label.
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalPalette.current.secondary,
    icon: String? = null
) {
    // Multiplying by the colour's own alpha keeps translucent tints faint: an opaque colour gets a
    // 0.12 fill, while one at alpha 0.5 gets 0.06.
    Row(
        modifier = modifier
            .background(color.copy(alpha = color.alpha * 0.12f), CircleShape)
            .padding(horizontal = Space.xs, vertical = Space.xxs)
            .semantics(mergeDescendants = true) {}, // Ensures pill reads as a single, cohesive text blob
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            // The icon is drawn in the same tint as the label, at caption size, so it matches the
            // text beside it.
            SfSymbol(icon, symbolSize(IosTextStyle.caption), color, weight = FontWeight.SemiBold)
        }

        Txt(
            text = text,
            style = IosTextStyle.caption,
            color = color,
            weight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
fun CardRow(
    modifier: Modifier = Modifier,
    chevron: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // The 52 dp minimum keeps short rows at a uniform height, and taller content can still grow
    // the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = Space.m, vertical = Space.s),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner weighted row takes all width not used by the chevron, so caller content lays
        // out in RowScope while the chevron stays at the trailing edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )

        if (chevron) {
            Symbol(
                "chevron_right",
                symbolSize(IosTextStyle.footnote),
                LocalPalette.current.tertiary,
                false,
                weight = FontWeight.SemiBold
            )
        }
    }
}

// Press feedback on card surfaces.
@Composable
fun Modifier.cardButton(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Press feedback and click handling come entirely from pressable; this modifier only forwards
    // enabled and onClick to it.
    return pressable(enabled, onClick = onClick)
}

@Composable
fun Modifier.rowButton(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // remember keeps the same interaction source across recompositions; a new one on each pass
    // would drop the pressed state mid-gesture.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()

    // Apply the system fill when pressed, otherwise clear it
    val bg = if (pressed) LocalPalette.current.systemFill else Color.Transparent

    // The only press feedback is the background colour chosen from the pressed state, and
    // background comes before clickable so it fills the whole clickable area.
    return this
        .background(bg)
        .clickable(
            interactionSource = source,
            indication = null, // No ripple effect
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        )
}

// Rows divider in separator token.
@Composable
fun RowDivider(modifier: Modifier = Modifier, inset: Dp = Space.m) {
    val density = LocalDensity.current
    // One physical pixel is converted to dp so the line stays one pixel thick at any density, for
    // example 0.33 dp at a density of 3.
    val hairline = with(density) { 1.toDp() }
    // The start padding is applied before the height and the background, so the separator colour
    // begins at the inset while the divider still spans the full width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = inset)
            .height(hairline)
            .background(LocalPalette.current.separator)
    )
}
// Provides a foreground colour to the content.
@Composable
fun Foreground(color: Color, content: @Composable () -> Unit) {
    // Only content composed inside this block sees the provided colour; outside it,
    // LocalForeground keeps whatever value an outer provider gave.
    CompositionLocalProvider(LocalForeground provides color, content = content)
}

@Composable
fun windowWidth(): Dp {
    // containerSize is in pixels, so it is divided by the current density: 1080 px at a density of
    // 3 gives 360 dp.
    val pixels = LocalWindowInfo.current.containerSize.width
    return with(LocalDensity.current) { pixels.toDp() }
}
