package xyz.brinotro.ouimot.core

/** Where to cut a word that does not fit a line: the pieces are the first line, the rest. */
object WordBreak {

    data class Cut(val first: String, val second: String)

    /**
     * A word's hyphenation points: the length of the first piece at each place the word may
     * break. Points at or past either end are ignored.
     */
    fun interface Hyphenation {
        fun breaks(word: String): List<Int>
    }

    val noHyphenation = Hyphenation { emptyList() }

    /**
     * The cut that costs least on a line: `lead` occupies the line's beginning, `width`
     * measures a piece. A cut costs its wider line, and the first of the cheapest is kept.
     */
    fun cut(text: String, lead: Double = 0.0, hyphenation: Hyphenation = noHyphenation, width: (String) -> Double): Cut? =
        candidates(text, hyphenation).minByOrNull { cost(it, lead, width) }

    /** Every place the word can be cut, with hyphenation on the words that take them. */
    fun candidates(text: String, hyphenation: Hyphenation = noHyphenation): List<Cut> {
        // Phrase cuts take over whenever a space or an ellipsis is present, so hyphens and
        // hyphenation points are never tried on such text.
        if (text.contains(" ") || text.contains("…")) return phraseCuts(text)
        val hyphenCuts = hyphenCuts(text)
        // An existing hyphen wins over hyphenation points, and no extra "-" is added because the
        // head already ends with one.
        if (hyphenCuts.isNotEmpty()) return hyphenCuts
        val cuts = syllableCuts(text, hyphenation)
        // Prefer cuts right after a prefix or before a chain of suffixes; if none is
        // recognized, every hyphenation point stays.
        val affix = cuts.filter { isAffixBoundary(it.first, it.second) }
        // When no affix boundary is found, every hyphenation point stays a candidate.
        val preferred = affix.ifEmpty { cuts }
        // The "-" is added only after the affix filter, so the prefix table sees bare pieces:
        // "anti" matches before becoming "anti-".
        return preferred.map { Cut(it.first + "-", it.second) }
    }

    /**
     * A cut's cost is its wider line: with lead 10 and widths 30 and 35 it costs max(40, 35) = 40.
     */
    private fun cost(cut: Cut, lead: Double, width: (String) -> Double): Double =
        maxOf(lead + width(cut.first), width(cut.second))

    /** Prose, not scansion: cut at the space or after the ellipsis, the word goes whole down. */
    private fun phraseCuts(text: String): List<Cut> {
        val cuts = mutableListOf<Cut>()
        for (i in text.indices) {
            if (text[i] == ' ' || text[i] == '…') {
                val opensWithEllipsis = text[i] == '…'
                // Cutting after the ellipsis keeps it on the first line.
                val cutAt = if (opensWithEllipsis) i + 1 else i
                val head = text.substring(0, cutAt).trimmingWhitespaces()
                val tail = text.substring(cutAt).trimmingWhitespaces()
                // Empty sides are skipped, so a leading space or a trailing ellipsis gives no cut.
                // In "mais… oui" the ellipsis and the space both give the head "mais…", and only
                // the first of the two is kept.
                if (head.isNotEmpty() && tail.isNotEmpty() && cuts.none { it.first == head }) {
                    cuts.add(Cut(head, tail))
                }
            }
        }
        return cuts
    }

    /** Counts the characters that start with a letter. */
    private fun String.letters(): Int =
        swiftCharacters().count { Character.isAlphabetic(it.codePointAt(0)) }

    /** A hyphen breaks the word when both sides keep three letters. The hyphen goes up with the cut. */
    private fun hyphenCuts(word: String): List<Cut> {
        val cuts = mutableListOf<Cut>()
        for (i in word.indices) {
            if (word[i] == '-') {
                val after = i + 1
                // In "peut-être" both sides keep four letters, giving "peut-" and "être". In
                // "c-à-d" no side reaches three, so it gives no cut.
                if (word.substring(0, i).letters() >= 3 && word.substring(after).letters() >= 3) {
                    // the head includes the hyphen
                    cuts.add(Cut(word.substring(0, after), word.substring(after)))
                }
            }
        }
        return cuts
    }

    /** The hyphenation boundaries that leave three letters on each side. */
    private fun syllableCuts(word: String, hyphenation: Hyphenation): List<Pair<String, String>> =
        hyphenation.breaks(word)
            .filter { it > 0 && it < word.length }
            .distinct()
            .sorted()
            .mapNotNull { boundary ->
                val head = word.substring(0, boundary)
                val tail = word.substring(boundary)
                // Boundaries are sorted left to right, so among equal costs the leftmost cut is
                // kept.
                if (head.letters() >= 3 && tail.letters() >= 3) head to tail else null
            }

    /** The first piece is a known prefix, or the second piece reads as a chain of suffixes. */
    private fun isAffixBoundary(left: String, right: String): Boolean {
        // The tables are lowercase, so a capitalized word still matches.
        val loweredLeft = left.lowercase()
        val loweredRight = right.lowercase()
        return loweredLeft in prefixes || isSuffixRun(loweredRight)
    }

    /** The piece is a chain of suffixes, once at most two leading consonants are dropped. */
    private fun isSuffixRun(right: String): Boolean {
        var rest = right
        var remainingNoise = 3
        while (remainingNoise > 0) {
            // This check is needed because isChain("") is true; without it a tail of only
            // consonants such as "ss" would pass.
            if (rest.isNotEmpty() && isChain(rest)) return true
            // A vowel, or an empty rest, ends the search. For example, "tement" fails whole, then
            // "ement" matches once the "t" is dropped.
            if (rest.firstOrNull() !in consonants) return false
            rest = rest.substring(1)
            remainingNoise--
        }
        return false
    }

    private fun isChain(text: String): Boolean {
        // The empty rest closes a chain, so "ablement" splits as "able" + "ment".
        if (text.isEmpty()) return true
        // longest suffix first
        for (length in minOf(9, text.length) downTo 1) {
            val run = text.substring(0, length)
            if (run in suffixes && isChain(text.substring(length))) return true
        }
        return false
    }

    private val consonants = "bcdfghjklmnpqrstvwxzç".toSet()

    private val prefixes = setOf(
        "anti", "archi", "auto", "contre", "demi", "entre", "extra", "hyper", "hypo",
        "inter", "intra", "maxi", "micro", "mini", "mono", "multi", "para", "poly", "post",
        "pseudo", "rétro", "semi", "sous", "super", "télé", "trans", "ultra",
        "électro", "photo", "radio", "thermo", "hydro", "psycho", "aéro", "agro",
        "socio", "néo", "dys", "mal", "bio", "géo",
        "sur",
        "pré"
    )

    private val suffixes = setOf(
        "ment", "ement", "ité", "té", "tion", "sion", "ation", "ition", "ution", "isation", "ification",
        "eur", "euse", "eux", "ateur", "atrice", "teur", "trice", "isme", "iste",
        "able", "ible", "abilité", "ibilité", "ique", "al", "ale", "el", "elle", "if", "ive",
        "ance", "ence", "ant", "ante", "ent", "ente", "age", "ure", "ature", "erie", "ier", "ière",
        "ette", "esse",
        "ise", "oir", "oire", "aire", "ois", "oise", "ais", "aise", "ien", "ienne",
        "iser", "ifier",
        "logie", "logique", "graphie", "graphique", "graphe", "phone", "mètre", "cratie",
        "ée", "ard", "asse", "aille", "ailler", "on", "eau", "ude", "er",
        "ir", "re", "é",
    )
}
