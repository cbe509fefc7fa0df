package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.text.TextLayoutResult

/** Box for the last computed text layout (null until one is set). */
internal class LastLayout { var result: TextLayoutResult? = null }
