package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.content.Pack
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.WordState

/**
 * States is keyed by String, not by Word.
 */
class PackPage(
    val pack: Pack,
    val words: List<Word>,
    val states: Map<String, WordState>,
    val today: Int,
    val writesWholePack: Boolean,
)
