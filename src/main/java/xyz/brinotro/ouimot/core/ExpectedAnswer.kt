package xyz.brinotro.ouimot.core

// ExpectedAnswer — the answer to grade against, optionally carrying the article cues of a noun.
data class ExpectedAnswer(
    val forms: List<String>,
    val noun: Noun? = null,
    val synonyms: List<String> = emptyList(),
) {
    /**
     * Shorthand for a noun whose article is always required; gender is non-null here, unlike in
     * Noun.
     */
    constructor(
        forms: List<String>,
        articleGender: NounGender,
        isPlural: Boolean = false,
        elides: Boolean = false,
    ) : this(forms, Noun(articleGender, true, isPlural, elides))

    data class Noun(
        val gender: NounGender?,
        val articleRequired: Boolean,
        val isPlural: Boolean = false,
        val elides: Boolean = false,
    )
}
