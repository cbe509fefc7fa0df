package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.content.Illustration
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.MemoryHook
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.content.WordFamily
import xyz.brinotro.ouimot.core.WordState

/** Everything the detail page shows, loaded in one pass. */
internal class WordPage(
    val word: Word,
    val illustration: Illustration?,
    val audio: MediaFile?,
    val family: WordFamily?,
    val hook: MemoryHook?,
    val state: WordState?,
    val today: Int,
    val savedNote: String,
    val writes: Boolean,
    val lookedUp: Boolean,
)
