/*
 * A note for one confusable pair of words within a set card.
 */
package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.content.Word

data class SetNote(val first: Word, val second: Word, val note: String)
