/*
 * Holds one theme's colors as named roles, with a dark-mode flag and a nested set of system
 * colors, and adds getters that expose some roles under other names.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two palettes are equal only when every role matches, and copy can derive a
 * variant that changes a few roles.
 */
data class Palette(
    val page: Color,
    val surface: Color,
    val well: Color,
    val fill: Color,
    val label: Color,
    val secondary: Color,
    val tertiary: Color,
    val separator: Color,
    val accent: Color,
    val accentFill: Color,
    val masculine: Color,
    val feminine: Color,
    val reviews: Color,
    val newWords: Color,
    val minutes: Color,
    val memory: Color,
    val good: Color,
    val bad: Color,
    val chrome: Color,
    val switchOff: Color,
    val switchOn: Color,
    val isDark: Boolean,
    val surfaceAbove: Color,
    val hairline: Color,
    val systemFill: Color,
    val ink: Color,
    val caution: Color,
    val feedAccent: Color,
    val cream: Color,
    val system: SystemColors,
) {
    /** Other names screens use for palette roles. */
    val secondaryLabel get() = secondary
    /**
     * No separate stroke color is stored, so changing separator also changes strokeStrong.
     */
    val strokeStrong get() = separator
    /**
     * This alias always reads caution, so the two names cannot differ.
     */
    val warn get() = caution
}

/** The lower-case name some screens use for [LocalPalette]. */
val localPalette get() = LocalPalette
