/*
 * Defines the light and dark colour sets and the app's font families, and hands them to
 * composables through two static composition locals. OuimotTheme chooses DarkPalette or
 * LightPalette from its dark flag and provides it, along with the given Fonts, to its content,
 * which can read them through LocalPalette.current and LocalFonts.current. Without that provider,
 * LocalPalette falls back to LightPalette and LocalFonts to a bundle built by appFonts().
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.R

/**
 * Light-scheme hues. LightPalette passes this whole set as its last argument and also reuses its
 * orange.
 */
private val LightSystem = SystemColors(
    red = Color(0xFFFF383C),
    orange = Color(0xFFFF8D28),
    yellow = Color(0xFFFFCC00),
    green = Color(0xFF34C759),
    mint = Color(0xFF00C8B3),
    teal = Color(0xFF00C3D0),
    cyan = Color(0xFF00C0E8),
    blue = Color(0xFF0088FF),
    indigo = Color(0xFF6155F5),
    purple = Color(0xFFCB30E0),
    pink = Color(0xFFFF2D55),
    brown = Color(0xFFAC7F5E),
    gray = Color(0xFF8E8E93),
)

/**
 * Dark counterpart of LightSystem; only gray keeps the same value in both sets.
 */
private val DarkSystem = SystemColors(
    red = Color(0xFFFF4245),
    orange = Color(0xFFFF9230),
    yellow = Color(0xFFFFD600),
    green = Color(0xFF30D158),
    mint = Color(0xFF00DAC3),
    teal = Color(0xFF00D2E0),
    cyan = Color(0xFF3CD3FE),
    blue = Color(0xFF0091FF),
    indigo = Color(0xFF6D7CFF),
    purple = Color(0xFFDB34F2),
    pink = Color(0xFFFF375F),
    brown = Color(0xFFB78A66),
    gray = Color(0xFF8E8E93),
)

/**
 * Palette takes these arguments by position, so their order must follow its constructor. Swapping
 * two Color arguments still compiles but swaps their roles. The lone Boolean is false here and
 * true in DarkPalette.
 */
val LightPalette = Palette(
    rgb(0.953, 0.945, 0.925),
    Color.White,
    rgb(0.957, 0.949, 0.929),
    Color(0x1F767680),
    Color.Black,
    Color(0x993C3C43),
    Color(0x4D3C3C43),
    Color(0x4A3C3C43),
    rgb(0.118, 0.31, 0.62),
    rgb(0.118, 0.31, 0.62),
    rgb(0.16, 0.38, 0.72),
    rgb(0.72, 0.25, 0.38),
    rgb(0.118, 0.31, 0.62),
    rgb(0.05, 0.58, 0.53),
    rgb(0.93, 0.5, 0.1),
    rgb(0.42, 0.36, 0.85),
    rgb(0.2, 0.62, 0.38),
    rgb(0.8, 0.26, 0.24),
    Color(0xF5FBFAF7),
    Color(0x29787880),
    Color(0xFF34C759),
    false,
    Color.White,
    Color.Black.copy(alpha = 0.07f),
    Color(0x33787880),
    rgb(0.13, 0.45, 0.27),
    LightSystem.orange,
    rgb(1.0, 0.84, 0.35),
    rgb(0.965, 0.937, 0.894),
    LightSystem,
)

/**
 * Lines up with LightPalette argument by argument, so a new Palette field must be added at the
 * same spot in both.
 */
val DarkPalette = Palette(
    Color.Black,
    Color(0xFF1C1C1E),
    Color(0xFF1C1C1E),
    Color(0x3D767680),
    Color.White,
    Color(0x99EBEBF5),
    Color(0x4DEBEBF5),
    Color(0x99545458),
    rgb(0.42, 0.62, 0.96),
    rgb(0.24, 0.45, 0.88),
    rgb(0.47, 0.67, 1.0),
    rgb(1.0, 0.52, 0.64),
    rgb(0.42, 0.62, 0.96),
    rgb(0.27, 0.84, 0.75),
    rgb(1.0, 0.65, 0.3),
    rgb(0.62, 0.58, 1.0),
    rgb(0.35, 0.8, 0.52),
    rgb(1.0, 0.45, 0.42),
    Color(0xF22C2C2E),
    Color(0x52787880),
    Color(0xFF30D158),
    true,
    Color(0xFF2C2C2E),
    Color.White.copy(alpha = 0.07f),
    Color(0x5C787880),
    rgb(0.35, 0.8, 0.52),
    DarkSystem.orange,
    rgb(1.0, 0.84, 0.35),
    rgb(0.2, 0.19, 0.17),
    DarkSystem,
)

/**
 * Takes 0..1 channel values, so 0.118 becomes 0.118f; alpha is left at Color's default.
 */
private fun rgb(r: Double, g: Double, b: Double) = Color(r.toFloat(), g.toFloat(), b.toFloat())

/**
 * Being static, a change in the provided palette recomposes the whole content under the provider,
 * not just its readers.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }
val LocalFonts = staticCompositionLocalOf { appFonts() }

/**
 * Builds one family from a single variable font resource, with one entry per listed weight. Each
 * entry also sets the weight axis to that same number, so asking for FontWeight(600) draws the
 * file at weight 600.
 */
private fun variable(id: Int, vararg weights: Int): FontFamily = FontFamily(
    weights.map { weight ->
        Font(
            resId = id,
            weight = FontWeight(weight),
            variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
        )
    },
)

/** Every face the app touches, as one bundle. */
fun appFonts() = Fonts(
    variable(R.font.inter, 400, 500, 600, 700, 800),
    variable(R.font.nunito, 600, 700, 800),
    variable(R.font.newsreader, 400, 500, 600, 700),
)

@Composable
fun OuimotTheme(dark: Boolean, fonts: Fonts, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalPalette provides if (dark) DarkPalette else LightPalette,
        LocalFonts provides fonts,
        content = content,
    )
}
