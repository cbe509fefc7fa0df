package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

/**
 * A family of related words, with an explanation of what links them and the
 * sources it comes from.
 */
data class WordFamily(
    val title: String,
    /** What the family has in common. */
    val explanation: String,
    val members: List<Member>,
    /** Where the facts come from. */
    val sources: List<Source>,
) {
    /** One word of the family. */
    data class Member(
        val wordId: String?,
        val fr: String,
        val zh: String,
    )

    /**
     * Only Source is marked serializable; WordFamily and Member have no serializer of their own.
     */
    @Serializable
    data class Source(val title: String, val url: String)
}
