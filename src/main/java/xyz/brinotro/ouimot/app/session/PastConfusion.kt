package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.content.Word

/** A word confused with this one, counted in both directions. */
data class PastConfusion(val word: Word, val writtenForThis: Int, val thisWrittenForIt: Int)
