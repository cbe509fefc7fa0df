/*
 * Shared Compose building blocks for the app's iOS-styled screens: text, symbols and a set of
 * controls. Text passes through textStyle and IosText, where a layout modifier sizes the box from
 * the ascender and descender fractions and the last TextLayoutResult that BasicText reported, so
 * the layout reads state that the text callback writes. Symbol names go through SfSymbols.material
 * and are drawn by SymbolGlyph from SymbolPaths path data, with a MeasurePolicy that reports the
 * same box the glyph is drawn in. The composite components (title, round button, grouped list,
 * switch, spinner, tab bar) take their colours from LocalPalette and are built on Txt, Symbol and
 * pressable.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import kotlin.math.roundToInt
import android.util.Log
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.sp
import android.content.pm.ApplicationInfo
import android.graphics.Paint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
// Ascender and descender as fractions of the font size.
private const val sfAscender = 0.952f
private const val sfDescender = 0.241f

/** Foreground colour for text; when unspecified, the palette label colour is used. */
val LocalForeground: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

/**
 * Read when a default argument is evaluated, so a LocalForeground provider placed around a caller
 * changes the colour that Txt, Symbol and SfSymbol use when none is passed.
 */
@Composable
fun foreground(): Color = LocalForeground.current.takeOrElse { LocalPalette.current.label }

/** Glyphs centered in the line box, with no leading trimmed. */
private val iosLines = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)

/**
 * Builds the TextStyle that every Txt overload uses. "tnum" is the OpenType tabular-figures
 * feature, so digits share one advance width when monospacedDigits is set. Font padding is
 * switched off so that only the line height and iosLines decide the vertical metrics.
 */
fun textStyle(
    size: TextUnit,
    color: Color,
    weight: FontWeight,
    family: FontFamily,
    align: TextAlign = TextAlign.Start,
    lineHeight: TextUnit = TextUnit.Unspecified,
    tracking: TextUnit = TextUnit.Unspecified,
    monospacedDigits: Boolean = false,
): TextStyle = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = family,
    fontFeatureSettings = if (monospacedDigits) "tnum" else null,
    letterSpacing = tracking,
    textAlign = align,
    lineHeight = lineHeight,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = iosLines,
)

/**
 * The modifier is returned unchanged unless both lineHeight and fontSize are in sp. The String Txt
 * overload defaults lineHeight to Unspecified, so that path is left alone unless a line height is
 * given.
 */
private fun Modifier.iosLineBox(style: TextStyle, last: LastLayout): Modifier =
    if (!style.lineHeight.isSp || !style.fontSize.isSp) this
    else layout { measurable, constraints ->
        val text = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
        // This is the result the onTextLayout callback stored most recently. Before any result has
        // been stored, or when it has no lines, the first branch is used.
        val result = last.result
        // With a measured layout, the box runs from the first baseline minus the
        // ascender to the last baseline plus the descender, and the glyphs are
        // shifted up to match; otherwise the measured height is used as is.
        if (result == null || result.lineCount == 0) {
            layout(text.width, text.height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
                text.place(0, 0)
            }
        } else {
            // Worked example at 17sp with density 3 and font scale 1: caps = 51px. With
            // firstBaseline = lastBaseline = 60, top = round(60 − 0.952·51) = 11 and bottom =
            // round(60 + 0.241·51) = 72. The box is 61px high and the glyphs are placed at y =
            // −11.
            val caps = style.fontSize.toPx()
            val top = (result.firstBaseline - sfAscender * caps).roundToInt()
            val bottom = (result.lastBaseline + sfDescender * caps).roundToInt()
            layout(text.width, (bottom - top).coerceIn(constraints.minHeight, constraints.maxHeight)) {
                text.place(0, -top) // shift only the glyphs
            }
        }
    }

/**
 * Text laid out in the iOS-style line box; it is clipped without a line limit
 * and ellipsized when one is set.
 */
@Composable
private fun IosText(string: AnnotatedString, style: TextStyle, modifier: Modifier, maxLines: Int) {
    // Shared between the layout modifier, which reads it, and the onTextLayout callback, which
    // writes it. It is remembered so it survives recomposition.
    val last = remember { LastLayout() }
    val box = modifier.iosLineBox(style, last)
    // Int.MAX_VALUE is the "no line limit" default of every Txt overload, so only an explicit
    // limit turns on the ellipsis.
    val overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis
    // Remembered on last, so BasicText receives the same callback instance across recompositions.
    val store = remember(last) { { r: TextLayoutResult -> last.result = r } }
    BasicText(
        text = string,
        modifier = box,
        style = style,
        onTextLayout = store,
        overflow = overflow,
        maxLines = maxLines,
    )
}

@Composable
fun Txt(
    text: String,
    size: TextUnit,
    color: Color = foreground(),
    weight: FontWeight = FontWeight.Normal,
    family: FontFamily = LocalFonts.current.text,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    tracking: TextUnit = TextUnit.Unspecified,
    monospacedDigits: Boolean = false,
) {
    // The text is wrapped in an AnnotatedString so that this overload and the rich-text overload
    // share the single IosText path.
    IosText(
        AnnotatedString(text),
        textStyle(size, color, weight, family, align, lineHeight, tracking, monospacedDigits),
        modifier,
        maxLines,
    )
}

/**
 * Text that renders at Dynamic Type `style`, defaulting to the theme's foreground
 * colour and the active text font.
 */
@Composable
fun Txt(
    text: String,
    style: IosTextStyle,
    color: Color = foreground(),
    weight: FontWeight = style.weight,
    /** Text font family; defaults to the theme's text font. */
    family: FontFamily = LocalFonts.current.text,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
    /** Tracking override; unset keeps the default. */
    tracking: TextUnit = TextUnit.Unspecified,
    monospacedDigits: Boolean = false,
) = Txt(
    text, style.size, color, weight, family, modifier, align,
    style.lineHeight, maxLines, tracking, monospacedDigits,
)

/** Rich text in the given [style]. [color] is the foreground the plain segments inherit;
 * styled spans carry their own. */
@Composable
fun Txt(
    text: AnnotatedString,
    style: TextStyle,
    color: Color = foreground(),
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
) = IosText(
    text,
    style.copy(color = color, textAlign = align),
    modifier,
    maxLines,
)

/** Plain text in a full [TextStyle]. */
@Composable
fun Txt(
    text: String,
    style: TextStyle,
    color: Color = foreground(),
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
) = Txt(AnnotatedString(text), style, color, modifier, align, maxLines)

/** Font size of [style] scaled by 1.193, in sp, for a single-line layout. */
fun singleLine(style: TextStyle): TextUnit = (style.fontSize.value * 1.1930001f).sp

/**
 * Decorative symbol: an SF Symbol name is rendered with its mapped Material glyph, and
 * its semantics are cleared so accessibility services skip it.
 */
@Composable
fun Symbol(
    name: String,
    size: TextUnit,
    color: Color = foreground(),
    filled: Boolean = true,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Medium,
) {
    // A name with no Material mapping is used as the geometry name itself.
    val geometry = SfSymbols.material[name] ?: name
    // An unmapped SF name (dotted) falls through unchanged; log it so the missing
    // mapping shows up in logcat.
    if (geometry.contains('.')) Log.w("SfSymbols", "no Material symbol for SF \"$name\": add it to SfSymbols.material")
    // clearAndSetSemantics with an empty block removes the glyph's semantics, including anything
    // set on the passed modifier.
    SymbolGlyph(geometry, size, color, filled, weight.weight, modifier.clearAndSetSemantics {})
}

/** [Symbol] in the order the screens pass it: name, size, color, modifier, weight. */
@Composable
fun SfSymbol(
    name: String,
    size: TextUnit,
    color: Color = foreground(),
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Medium,
) = Symbol(name, size, color, modifier = modifier, weight = weight)

/** The trailing chevron of a row that opens a page. */
@Composable
fun Chevron() = Symbol("chevron.right", 17.sp, LocalPalette.current.tertiary, weight = FontWeight.SemiBold)

/** The check of the chosen row. */
@Composable
fun Check() = Symbol("checkmark", 17.sp, LocalPalette.current.accent, weight = FontWeight.SemiBold)

/**
 * Design size of the path data. SymbolGlyph divides the pixel font size by this value to get the
 * path scale.
 */
private const val SymbolGlyphGoldenSize = 960f
private const val DebugSymbolReplacementDivisor = 2f

/**
 * Symbol size derived from a Dynamic Type style by scaling it 1.2×; a 17sp style gives 20.4sp.
 */
fun symbolSize(
    style: IosTextStyle,
): TextUnit = (style.size.value * 1.2f).sp

/**
 * Draws the symbol [material] from its path data, scaled to [fontSize] and filled with [color]
 * (an unspecified color falls back to the contextual foreground). [filled] and [weight] select
 * the glyph variant. An optional [shadow] is drawn by the platform paint from the glyph path.
 */
@Composable
fun SymbolGlyph(
    material: String,
    fontSize: TextUnit,
    color: Color,
    filled: Boolean,
    weight: Int,
    modifier: Modifier = Modifier,
    shadow: Shadow? = null,
) {
    val resources = LocalResources.current
    // The path lookup is redone only when resources, name, fill or weight change, not on each
    // recomposition.
    val path = remember(resources, material, filled, weight) {
        SymbolPaths.path(resources, material, filled, weight)
    }
    // takeOrElse is inline, so the composable foreground() can be called in its lambda. It is
    // evaluated only when color is unspecified.
    val resolvedColor = color.takeOrElse { foreground() }
    // A symbol without path data shows its name in red, but only in debuggable builds.
    val isDebugBuild = path == null &&
        (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // When a path is missing in a non-debuggable build, this branch is skipped and the empty
    // scaledPath below is used, so nothing is drawn but the symbol box is still measured.
    if (isDebugBuild) {
        BasicText(
            text = material,
            modifier = modifier,
            style = TextStyle(
                color = Color.Red,
                fontSize = fontSize / DebugSymbolReplacementDivisor,
            ),
            maxLines = 1,
        )
        return
    }

    val drawSymbol = modifier.drawWithCache {
        val symbolPx = fontSize.toPx()
        // Path data is scaled from its design size to the font size.
        val scale = symbolPx / SymbolGlyphGoldenSize
        // The remembered path is copied into a fresh Path before it is transformed, so the cached
        // path keeps its design size between draws.
        val scaledPath = Path()
        if (path != null) {
            scaledPath.addPath(path)
            scaledPath.transform(Matrix().apply { scale(scale, scale) })
        }
        val origin = Offset(
            x = SymbolPaths.left(symbolPx, size.width.toInt()).toFloat(),
            y = SymbolPaths.baseline(symbolPx).toFloat(),
        )
        // The platform Paint uses its default fill style. Its colour is the resolved symbol
        // colour, so the glyph is filled the same way as the drawPath branch, with the shadow
        // added.
        val shadowPaint = shadow?.let {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                setColor(resolvedColor.toArgb())
                setShadowLayer(
                    if (it.blurRadius == 0f) Float.MIN_VALUE else it.blurRadius,
                    it.offset.x,
                    it.offset.y,
                    it.color.toArgb(),
                )
            }
        }
        onDrawBehind {
            // The path's coordinates are relative to the glyph origin, so both branches draw
            // inside a translation to the left offset and baseline that SymbolPaths computes.
            translate(origin.x, origin.y) {
                if (shadowPaint == null) {
                    drawPath(scaledPath, resolvedColor)
                } else {
                    // The shadow layer needs the platform paint, so draw on the native canvas.
                    drawContext.canvas.nativeCanvas.drawPath(scaledPath.asAndroidPath(), shadowPaint)
                }
            }
        }
    }

    // Keyed only on fontSize, because the measured size depends on nothing else. Width and height
    // are clamped to the constraints, so a parent can still shrink the box.
    val measurePolicy = remember(fontSize) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // The same box the glyph is drawn in.
                val symbolPx = fontSize.toPx()
                val glyphWidth = SymbolPaths.width(symbolPx)
                val glyphHeight = SymbolPaths.height(symbolPx)
                return layout(constraints.constrainWidth(glyphWidth), constraints.constrainHeight(glyphHeight)) {}
            }
        }
    }

    // The layout has no children. Everything visible comes from the drawBehind block on its
    // modifier.
    Layout(modifier = drawSymbol, measurePolicy = measurePolicy)
}

/**
 * Clickable without indication; the pressed state drives [pressFeel].
 */
@Composable
fun Modifier.pressable(
    enabled: Boolean = true,
    role: Role? = Role.Button,
    onClick: () -> Unit,
): Modifier {
    // One interaction source is shared: clickable reports presses into it, and
    // collectIsPressedAsState reads them back for pressFeel.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // pressFeel is applied outside clickable, and indication is null, so the pressed look comes
    // only from pressFeel and no ripple is drawn.
    return pressFeel(pressed)
        .clickable(interactionSource = source, indication = null, enabled = enabled, role = role, onClick = onClick)
}

@Composable
internal fun LargeTitle(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The heading semantics on the column mark the title block as a heading for accessibility
    // services. The horizontal padding is 2dp more than the page inset.
    Column(
        modifier = modifier
            .padding(horizontal = Space.page + 2.dp, vertical = 0.dp)
            .semantics { heading() },
    ) {
        Txt(title, size = 34.sp, color = p.label, weight = FontWeight.Bold)
        if (subtitle != null) {
            Spacer(Modifier.height(2.dp))
            Txt(subtitle, size = 14.sp, color = p.secondary, weight = FontWeight.Medium)
        }
    }
}

@Composable
internal fun RoundButton(
    symbol: String,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    description: String? = null,
    onClick: () -> Unit = {},
) {
    val p = LocalPalette.current
    // The size is fixed at 44dp before the shadow and the background. The shadow comes before the
    // background, so it sits under the filled circle. The description is attached only when one is
    // given.
    Box(
        modifier = modifier
            .size(44.dp)
            .pressable(onClick = onClick)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier)
            .shadow(
                elevation = 10.dp,
                shape = CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.06f),
                spotColor = Color.Black.copy(alpha = 0.10f),
            )
            .background(p.chrome, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Symbol(symbol, size = 26.sp, color = p.label, filled = filled)
    }
}

/** iOS grouped list section: optional header, clipped surface group, optional footnote. */
@Composable
fun Group(
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalPalette.current
    // The header and footer get an extra Space.page start inset inside the outer page padding, so
    // they line up further in than the surface's edge.
    Column(modifier = Modifier.padding(horizontal = Space.page)) {
        if (header != null) {
            Txt(
                header,
                size = 17.sp,
                color = p.secondary,
                weight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(start = Space.page, top = Space.s, bottom = Space.xs)
                    .semantics { heading() },
            )
        }
        // The clip is applied before the background, so the rows' own backgrounds and pressed
        // states are also cut to the group's rounded corners.
        Column(modifier = Modifier.clip(RoundedCornerShape(Corner.group)).background(p.surface)) {
            content()
        }
        if (footer != null) {
            Txt(
                footer,
                style = IosTextStyle.footnote,
                color = p.secondary,
                modifier = Modifier.padding(start = Space.page, top = Space.xs, end = Space.page),
            )
        }
    }
}

/** A row of a [Group]: the tinted tile with the title and an optional subtitle, then [trailing];
 *  a divider follows unless it is the [last] row, or when [hairline] asks for one anyway. */
@Composable
fun GroupRow(
    symbol: String,
    color: Color,
    title: String,
    subtitle: String? = null,
    last: Boolean = false,
    hairline: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The label takes weight 1f, so the trailing content keeps its natural width and the label
    // takes the remaining space. Rows are at least 52dp high.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = Space.m, vertical = Space.xs),
        horizontalArrangement = Arrangement.spacedBy(Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TileLabel(title, symbol, color, subtitle, Modifier.weight(1f))
        trailing()
    }
    // With last = true and hairline = false no divider is drawn; in every other combination one is
    // drawn. Its inset is TileLabel.textStart.
    if (!last || hairline) RowDivider(inset = TileLabel.textStart)
}

@Composable
fun IosSwitch(
    checked: Boolean,
    onChange: (Boolean) -> Unit = {},
) {
    val palette = LocalPalette.current
    // Both the colour and the knob position animate from the checked value alone. The switch holds
    // no state of its own, so the caller must update checked in onChange for it to move.
    val trackColor by animateColorAsState(
        targetValue = if (checked) palette.switchOn else palette.switchOff,
        label = "track",
    )
    // Worked numbers: the knob is 28dp in a 53dp track, so at 22dp its right edge is at 50dp. This
    // leaves a 3dp gap on the right against the 2dp gap on the left when off.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) 22.dp else 2.dp,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 600f),
        label = "knob",
    )
    Box(
        modifier = Modifier
            .width(53.dp)
            .height(32.dp)
            .clip(CircleShape)
            .background(trackColor)
            .clickable(
                onClick = { onChange(!checked) },
                role = Role.Switch,
            ),
    ) {
        Box(
            modifier = Modifier
                .offset(x = knobOffset, y = 2.dp)
                .size(28.dp)
                .shadow(
                    elevation = 3.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.15f),
                    spotColor = Color.Black.copy(alpha = 0.2f),
                )
                .background(Color.White, CircleShape),
        )
    }
}

@Composable
fun ProgressView(
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    color: Color = LocalPalette.current.secondary,
) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // step runs linearly from 0 to 8 once per second and repeats. Its integer part selects the
    // active spoke, 0 through 7.
    val step by transition.animateFloat(
        initialValue = 0f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
        ),
        label = "step",
    )
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "正在载入" },
    ) {
        val activeIndex = step.toInt()
        val center = Offset(this.size.width / 2f, this.size.height / 2f)
        val radius = this.size.minDimension / 2f
        // Eight spokes; each one fades the further it lags behind the active spoke.
        repeat(8) { index ->
            val distance = (activeIndex - index + 8) % 8
            // Worked values: distance 0 gives alpha 1, and distance 7 gives 1 − 0.875·0.85 ≈
            // 0.256. The result is multiplied by the colour's own alpha.
            val alpha = 1f - distance / 8f * 0.85f
            rotate(degrees = index * 45f, pivot = center) {
                // Each spoke runs from half to 95% of the radius with a stroke of 20% of the
                // radius. It is rotated 45° per index around the centre.
                drawLine(
                    color = color.copy(alpha = color.alpha * alpha),
                    start = Offset(center.x, center.y - radius * 0.5f),
                    end = Offset(center.x, center.y - radius * 0.95f),
                    strokeWidth = radius * 0.2f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

@Composable
fun FloatingTabBar(
    selected: Int,
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
    onSelect: (Int) -> Unit = {},
) {
    // On a dark background the bar always uses the dark palette.
    if (onDark && LocalPalette.current != DarkPalette) {
        // The recursive call sees DarkPalette in LocalPalette, so its condition is false and it
        // renders directly without recursing again.
        CompositionLocalProvider(LocalPalette provides DarkPalette) {
            FloatingTabBar(selected, modifier, true, onSelect)
        }
        return
    }
    val palette = LocalPalette.current
    val tabs = listOf("sunny" to "今日", "auto_awesome_mosaic" to "发现", "school" to "备考")
    // A 66dp-high bar with 5dp padding leaves 56dp inside, the same as each tab's height, so tabs
    // fill it vertically with Alignment.Top.
    Row(
        modifier = modifier
            .width(300.dp)
            .height(66.dp)
            .shadow(18.dp, CircleShape, ambientColor = Color.Black.copy(0.07f), spotColor = Color.Black.copy(0.12f))
            .background(palette.chrome, CircleShape)
            .padding(5.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEachIndexed { index, (icon, label) ->
            val isSelected = index == selected
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) palette.fill else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(index) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // These icon names contain no dot, so Symbol's missing-mapping warning does not
                // fire when SfSymbols.material has no entry for them.
                Symbol(
                    icon,
                    27.sp,
                    if (isSelected) palette.accent else palette.label,
                )
                Txt(label, 12.sp, if (isSelected) palette.accent else palette.label, FontWeight.Medium)
            }
        }
    }
}

// Throws the given throwable as is, without wrapping it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    @Suppress("UNCHECKED_CAST")
    val casted = thrown as? T ?: throw thrown
    throw casted
}
