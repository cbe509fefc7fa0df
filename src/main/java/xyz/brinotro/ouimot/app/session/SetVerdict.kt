package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.TypedMatch

/** One set slot's verdict: passed, failed, or given up. */
data class SetVerdict(
    val passed: Boolean,
    val match: TypedMatch? = null,
    val input: String? = null,
    val fault: SpellingFault? = null,
    val synonym: Word? = null,
    val writtenWord: Word? = null,
    val gaveUp: Boolean = false,
)
