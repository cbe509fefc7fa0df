package xyz.brinotro.ouimot.core

import java.text.Normalizer
import java.util.Locale

/**
 * Grades typed French answers against the expected forms, the noun's article and the listed synonyms.
 */
object AnswerCheck {
    /**
     * A fixed French locale keeps lowercasing independent of the device's default locale.
     */
    private val french: Locale = Locale.forLanguageTag("fr")

    /**
     * Folds an answer for comparison: NFC, trimmed, lowercased in French, ligatures and typographic quotes replaced, whitespace runs collapsed to single spaces.
     */
    fun normalize(text: String): String {
        // NFC first, so composed and decomposed accents fold alike.
        val folded = Normalizer.normalize(text, Normalizer.Form.NFC).trimmingWhitespacesAndNewlines().lowercase(french)
        // Fast path: plain replacement through the whole string, then splitting on whitespace.
        if (folded.isPlain) return replacements.fold(folded) { word, rule -> word.replace(rule.first, rule.second) }.splitOnWhitespace().joinToString(" ")
        // Slow path: fold cluster by cluster.
        val clusters = folded.swiftCharacters()
        val words = mutableListOf<String>()
        val current = StringBuilder()
        // Replacements match whole clusters only, so a ligature carrying a combining mark is kept.
        clusters.forEach { cluster ->
            if (isSwiftWhitespace(cluster[0])) {
                if (current.isNotEmpty()) words.add(current.toString()); current.setLength(0)
            } else current.append(replacing[cluster] ?: cluster)
        }
        if (current.isNotEmpty()) words.add(current.toString())
        return words.joinToString(" ").nfc()
    }

    /**
     * Strips the combining diacritics (U+0300 to U+036F) left after NFD decomposition.
     */
    fun withoutAccents(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).filter { it !in '\u0300'..'\u036f' }

    private enum class Article { masculine, feminine, elided, plural }

    /**
     * Spaced tokens need their space, so "lac" has no article; after "l'" the rest is trimmed: "l'
     * arbre" gives (elided, "arbre").
     */
    private fun splitArticle(answer: String): Pair<Article, String>? {
        for ((token, kind) in spaced) {
            if (answer.hasCharacterPrefix(token)) return kind to answer.substring(token.length)
        }
        if (answer.hasCharacterPrefix("l'")) return Article.elided to answer.substring(2).trimmingWhitespaces()
        return null
    }

    /**
     * The answer without its leading article, or null when it has none.
     */
    fun withoutArticle(answer: String): String? = splitArticle(answer)?.second

    /** How the answer stands against the list: exact, or same word past the accents. */
    private enum class Spelling { exact, accents, none }

    private fun spelling(
        answer: String,
        forms: List<String>,
    ): Spelling {
        // An empty answer never matches; forms that fold to empty are dropped.
        if (answer.isEmpty()) return Spelling.none
        val preparedForms = forms.map(::normalize).filter { it.isNotEmpty() }
        if (preparedForms.any { it swiftEquals answer }) return Spelling.exact
        // Second pass: "eleve" against "élève" grades accents, not exact.
        val stripped = withoutAccents(answer)
        // Forms and answer are stripped alike before comparing.
        if (preparedForms.any { withoutAccents(it) swiftEquals stripped }) return Spelling.accents
        return Spelling.none
    }

    /**
     * Grades a typed answer; when it matches nothing else, an exact listed synonym counts as [TypedMatch.synonym].
     */
    fun compare(input: String, with: ExpectedAnswer): TypedMatch {
        val grade = compareWithWord(input, with)
        // Synonyms count only when the word itself grades different, and only on an exact match.
        if (grade != TypedMatch.different || with.synonyms.isEmpty()) return grade
        val folded = normalize(input)
        return listOfNotNull(folded, withoutArticle(folded)).any { spelling(it, with.synonyms) == Spelling.exact }.let { if (it) TypedMatch.synonym else TypedMatch.different }
    }

    private fun compareWithWord(input: String, expected: ExpectedAnswer): TypedMatch {
        val ask = normalize(input)
        val head = spelling(ask, expected.forms)
        // Without noun data no article is parsed; the whole answer is graded.
        val word = expected.noun ?: return when (head) {
            Spelling.exact -> TypedMatch.exact
            Spelling.accents -> TypedMatch.accents
            Spelling.none -> TypedMatch.different
        }
        val split = splitArticle(ask)
        if (split != null) {
            val (article, body) = split
            val agreed = spelling(body, expected.forms)
            if (agreed != Spelling.none) {
                // An article fault gives missingArticle when the article is required, otherwise
                // different.
                val missing = if (word.articleRequired) TypedMatch.missingArticle else TypedMatch.different
                // Check the article against the noun's number, elision and gender.
                val kind = when (article) {
                    // Plural articles fit only plural nouns; "le" or "la" before an eliding noun
                    // counts as missing, and a wrong singular gender gives gender.
                    Article.plural -> if (word.isPlural) null else missing
                    Article.elided -> if (word.isPlural || !word.elides) missing else if (word.articleRequired) TypedMatch.missingArticle else null
                    else -> if (word.isPlural) missing
                    else if ((article == Article.masculine && word.gender == NounGender.feminine) || (article == Article.feminine && word.gender == NounGender.masculine)) TypedMatch.gender
                    else if (word.elides && (ask.hasCharacterPrefix("le ") || ask.hasCharacterPrefix("la "))) missing else null
                }
                return kind ?: if (agreed == Spelling.exact) TypedMatch.exact else TypedMatch.accents
            }
        }
        // Reached with no article or an unmatched body; a bare exact match still lacks a required
        // article.
        return when (head) {
            Spelling.exact -> if (word.articleRequired) TypedMatch.missingArticle else TypedMatch.exact
            Spelling.accents -> TypedMatch.accents
            Spelling.none -> TypedMatch.different
        }
    }

    private val replacements = listOf(
        "œ" to "oe", "æ" to "ae", "’" to "'", "‘" to "'", "ʼ" to "'", "`" to "'", "´" to "'", "…" to "...",
    )
    private val replacing: Map<String, String> = replacements.toMap()
    private val spaced = listOf("un " to Article.masculine, "une " to Article.feminine, "le " to Article.masculine, "la " to Article.feminine, "les " to Article.plural, "des " to Article.plural)

    /**
     * True when the text holds nothing from U+0300 on except the listed whitespaces, the curly single quotes and the ellipsis; such text takes the fast path.
     */
    private val String.isPlain: Boolean get() = all { it < '\u0300' || it == '\u1680' || it in '\u2000'..'\u200a' || it in "‘’…" || it == '\u2028' || it == '\u2029' || it == '\u202f' || it == '\u205f' || it == '\u3000' }
}
