package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.SensoryFeedback
import xyz.brinotro.ouimot.app.ui.SymbolGlyph

@Composable
private fun symbolShadow(): Shadow {
    val density = LocalDensity.current

    // Zero offset makes the shadow a halo on all sides. The blur is 4 / 0.577 ≈ 6.93 dp, converted
    // to px for the current density (about 20.8 px at density 3).
    return Shadow(
        color = Color.Black.copy(alpha = 0.4f),
        offset = Offset.Zero,
        blurRadius = with(density) { (4f / 0.577f).dp.toPx() }
    )
}

@Composable
private fun IconButton(
    symbol: String,
    filled: Boolean,
    label: String,
    tint: Color,
    action: () -> Unit
) {
    // Feedback is keyed on tint, so it fires when the tint changes, not on every tap.
    SensoryFeedback(Style.Haptic.choose, trigger = tint)

    val source = remember { MutableInteractionSource() }

    // 44 dp box gives a fixed tap target regardless of the glyph size.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clickable(
                interactionSource = source,
                indication = null
            ) { action() }
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        ShadowedSymbol(symbol = symbol, filled = filled, tint = tint)
    }
}

@Composable
private fun ShadowedSymbol(symbol: String, filled: Boolean, tint: Color) {
    // Glyph is drawn at 1.3 times the title2 text size.
    SymbolGlyph(
        name = symbol,
        size = (IosTextStyle.title2.size.value * 1.3f).sp,
        tint = tint,
        filled = filled,
        weight = FontWeight.SemiBold.weight,
        shadows = symbolShadow()
    )
}

@Composable
private fun ChineseButton(
    shows: Boolean,
    action: () -> Unit
) {
    val tint = if (shows) Color.White else Color.White.copy(alpha = 0.6f)

    // Tint flips with shows, so this fires once per toggle.
    SensoryFeedback(Style.Haptic.choose, trigger = tint)

    val source = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .size(44.dp)
            .clickable(
                interactionSource = source,
                indication = null
            ) { action() }
            .clearAndSetSemantics {
                // The spoken label flips with shows to name the action a tap will perform.
                contentDescription = if (shows) "隐藏中文" else "显示中文"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        ShadowedSymbol(
            symbol = "chat_bubble",
            filled = false,
            tint = tint
        )

        // Line height equal to font size and no font padding keep the character's box tight, so
        // the offset centres it inside the bubble.
        @Suppress("Deprecation")
        BasicText(
            text = "字",
            modifier = Modifier.offset(y = (-1.5).dp),
            style = TextStyle(
                color = tint,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalFonts.current.text,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}
