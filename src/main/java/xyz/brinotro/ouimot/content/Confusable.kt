/*
 * Links a word to another word id, with the kind of confusion and a note.
 */
package xyz.brinotro.ouimot.content

data class Confusable(
    val otherId: String,
    val kind: ConfusableKind,
    val note: String,
)
