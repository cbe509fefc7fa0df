package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.content.Word

/** A set's glossary material. */
data class SetMaterial(
    val members: List<SetMember>,
    val notes: List<SetNote>,
    val meanings: List<Choice>,
    val extra: Word?,
)
