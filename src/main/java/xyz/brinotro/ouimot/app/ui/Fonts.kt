package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.text.font.FontFamily

/**
 * 글씨체: 본문(text), 숫자(figure), 명조(serif).
 */
data class Fonts(val text: FontFamily, val figure: FontFamily, val serif: FontFamily)

/** The lower-case name some screens use for [LocalFonts]. */
val localFonts get() = LocalFonts
