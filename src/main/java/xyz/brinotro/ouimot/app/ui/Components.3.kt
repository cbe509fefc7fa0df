package xyz.brinotro.ouimot.app.ui

import android.content.pm.ApplicationInfo
import android.graphics.Paint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.sp

private const val SymbolGlyphGoldenSize = 960f
private const val DebugSymbolReplacementDivisor = 2f

/**
 * Symbols are 1.2 times the text size, for example 17sp text gives 20.4sp symbols.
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
    // Keyed on resources so the path reloads when resources change.
    val path = remember(resources, material, filled, weight) {
        SymbolPaths.path(resources, material, filled, weight)
    }
    val resolvedColor = color.takeOrElse { foreground() }
    // A symbol without path data shows its name in red, but only in debuggable builds.
    val isDebugBuild = path == null &&
        (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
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

    // Scaling and paint setup happen once per cache pass, not on every frame.
    val drawSymbol = modifier.drawWithCache {
        val symbolPx = fontSize.toPx()
        // Path data is scaled from its design size to the font size.
        val scale = symbolPx / SymbolGlyphGoldenSize
        // Without path data outside debug builds this stays empty, so nothing is drawn but the
        // glyph box is still measured.
        val scaledPath = Path()
        if (path != null) {
            scaledPath.addPath(path)
            scaledPath.transform(Matrix().apply { scale(scale, scale) })
        }
        val origin = Offset(
            x = SymbolPaths.left(symbolPx, size.width.toInt()),
            y = SymbolPaths.baseline(symbolPx),
        )
        val shadowPaint = shadow?.let {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // This paint draws the glyph itself as well as its shadow, so it carries the glyph
                // color.
                setColor(resolvedColor.toArgb())
                // A blur radius of 0 would remove the shadow layer entirely, so a sharp shadow is
                // requested with the smallest positive radius instead.
                setShadowLayer(
                    if (it.blurRadius == 0f) Float.MIN_VALUE else it.blurRadius,
                    it.offset.x,
                    it.offset.y,
                    it.color.toArgb(),
                )
            }
        }
        onDrawBehind {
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

    // Keyed only on fontSize; the measured box ignores children and follows the glyph size alone.
    val measurePolicy = remember(fontSize) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // The same box the glyph is drawn in.
                val symbolPx = fontSize.toPx()
                val glyphWidth = SymbolPaths.width(symbolPx)
                val glyphHeight = SymbolPaths.height(symbolPx)
                // The glyph box is clamped to the incoming constraints, so a tight parent can clip
                // the drawn glyph.
                return layout(constraints.constrainWidth(glyphWidth), constraints.constrainHeight(glyphHeight)) {}
            }
        }
    }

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
    // One remembered source is shared with clickable, so pressFeel sees the same presses that
    // trigger onClick.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    return pressFeel(pressed)
        .clickable(interactionSource = source, indication = null, enabled = enabled, role = role, onClick = onClick)
}
