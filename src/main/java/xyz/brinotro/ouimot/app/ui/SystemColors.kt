package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.graphics.Color

/** Semantic system hues, one set per colour scheme. */
data class SystemColors(
    val red: Color,
    val orange: Color,
    val yellow: Color,
    val green: Color,
    val mint: Color,
    val teal: Color,
    val cyan: Color,
    val blue: Color,
    val indigo: Color,
    val purple: Color,
    val pink: Color,
    val brown: Color,
    val gray: Color,
)
