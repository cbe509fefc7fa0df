package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.graphics.Color
import java.text.BreakIterator
import xyz.brinotro.ouimot.core.trimmingWhitespaces

object MeaningText {

    /** Part-of-speech labels mapped to their short tags. */
    private val knownTags = mapOf(
        "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "", "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "名词·阴阳同形" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "阴阳同形名词" to "",
        "人称名词，阴阳同形" to "",
        "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "",
        "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "",
    )

    /**
     * One part-of-speech group within a meaning: its short tag, if any, and the senses that
     * belong to it.
     */
    data class Group(val tag: String?, val senses: List<String>)

    /**
     * Splits the meaning into part-of-speech groups. When the first group has no tag of its own,
     * it takes its tag from `pos`.
     */
    fun groups(text: String, pos: String = "", hidesGender: Boolean = false): List<Group> {
        val groups = ArrayList<Group>()
        for (sense in senses(text)) {
            var rest = sense.trimSpaces()
            // A tag may open the sense inside brackets.
            val tStart = rest.firstOrNull()
            val tEnd = rest.indexOfFirst { it in "" }
            val bracketed = if (tStart != null && tStart in "" && tEnd >= 1) {
                partOfSpeech(rest.substring(1, tEnd))
            } else null
            val tag: String?
            if (bracketed == null || tStart == '［' && bracketed.first != "" && bracketed.first != "") {
                // Otherwise the tag may stand before a colon.
                val colon = rest.indexOfFirst { it == '：' || it == ':' }
                val p = if (colon >= 0) partOfSpeech(rest.substring(0, colon)) else null
                if (p != null) {
                    tag = p.first
                    rest = (p.second?.let { "" + it + "" } ?: "") + rest.substring(colon + 1).trimSpaces()
                } else {
                    tag = null
                }
            } else {
                tag = bracketed.first
                rest = (bracketed.second?.let { "" + it + "" } ?: "") + rest.substring(tEnd + 1).trimSpaces()
            }
            // A tagged sense opens a new group; the first sense always opens one.
            if (tag != null || groups.isEmpty()) groups.add(Group(tag?.let { shortTag(it) }, emptyList()))
            if (rest.isNotEmpty()) groups[groups.lastIndex] = groups[groups.lastIndex].let { it.copy(senses = it.senses + rest) }
        }
        var result = groups.filter { it.senses.isNotEmpty() || it.tag != null }.toMutableList()
        if (result.isNotEmpty() && result[0].tag == null) {
            val fallback = ArrayList<String>()
            for (part in pos.replace("", "").replace("", "").split(*charArrayOf()).filter { it.isNotEmpty() }) {
                val abbr = shortTag(part.trimSpaces())
                if (abbr.isNotEmpty() && abbr !in fallback) fallback.add(abbr)
            }
            // A single group takes every part of `pos`; otherwise only the first.
            val tag = (if (result.size == 1) fallback else fallback.take(1)).joinToString(" / ")
            if (tag.isNotEmpty()) result[0] = result[0].copy(tag = tag)
        }
        // Gender is stripped only after every tag, including the `pos` fallback, is set.
        return if (hidesGender) result.map { g -> g.copy(tag = g.tag?.let { withoutGender(it) }) }.toMutableList() else result
    }

    /** All groups as one line, each group's tag before its senses. */
    fun line(text: String, pos: String = ""): String =
        groups(text, pos).joinToString("") { (tag, senses) -> (listOfNotNull(tag) + senses.joinToString("")).joinToString(" ") }

    /**
     * A short gloss of at most `limit` characters (grapheme clusters, see [count]), marked at the
     * end when something was left out.
     */
    fun brief(text: String, limit: Int = 30): String {
        val (groups, clipped) = trimmed(groups(text), limit)
        val body = groups.joinToString("") { g -> (listOfNotNull(g.tag) + g.senses.joinToString("")).joinToString(" ") }
        return if (clipped) body + "" else body
    }

    /**
     * Keeps whole groups and senses while they fit in `limit`; an over-long first sense is cut at
     * a token boundary. Returns the kept groups and whether anything was left out.
     */
    fun trimmed(groups: List<Group>, limit: Int): Pair<List<Group>, Boolean> {
        val kept = ArrayList<Group>()
        var total = 0
        var firstGroup = true
        for ((tag, groupSenses) in groups) {
            val senses = ArrayList<String>()
            // The space before every group but the first, plus the tag and its space.
            val separators = (if (firstGroup) 0 else 1) + (tag?.let { count(it) + 1 } ?: 0)
            firstGroup = false
            val first = groupSenses.firstOrNull()
            // An over-long first sense is cut between tokens.
            if (kept.isEmpty() && first != null && separators + count(first) > limit) {
                var clipped = ""
                var done = false
                for (token in first.split(*charArrayOf()).filter { it.isNotEmpty() }) {
                    if (clipped.isNotEmpty() && separators + count(clipped) + 1 + count(token) > limit) { done = true; break }
                    clipped += (if (clipped.isEmpty()) "" else "") + token
                }
                kept.add(Group(tag, listOf(clipped)))
                return kept to (done || groupSenses.size > 1 || groups.size > 1)
            }
            // Otherwise whole senses only; the first one that doesn't fit ends the gloss.
            for (sense in groupSenses) {
                val cost = (if (senses.isEmpty()) 0 else 3) + count(sense)
                if (separators + total + cost > limit) {
                    if (senses.isNotEmpty()) kept.add(Group(tag, senses))
                    return kept to true
                }
                senses.add(sense)
                total += cost
            }
            kept.add(Group(tag, senses))
            total += separators
        }
        return kept to false
    }

    /** Splits the text at `；` or `;` outside nested spans, dropping blank pieces. */
    private fun senses(text: String): List<String> {
        val pieces = ArrayList<String>()
        var start = 0
        var depth = 0
        for (i in text.indices) {
            when (text[i]) {
                in "" -> depth++
                in "" -> depth = (depth - 1).coerceAtLeast(0)
                '；', ';' -> if (depth == 0) {
                    pieces.add(text.substring(start, i))
                    start = i + 1
                }
            }
        }
        pieces.add(text.substring(start))
        return pieces.filter { it.trimSpaces().isNotEmpty() }
    }

    /**
     * A known tag on its own, or a known tag followed by a qualifier. Returns the tag and the
     * qualifier, or null when no known tag is found.
     */
    private fun partOfSpeech(raw: String): Pair<String, String?>? {
        val tag = raw.trimSpaces()
        if (tag in knownTags) return tag to null
        val parts = tag.split(*charArrayOf(), limit = 2).filter { it.isNotEmpty() }.map { it.trimSpaces() }
        return if (parts.size == 2 && parts[0] in knownTags) parts[0] to parts[1] else null
    }

    private fun shortTag(tag: String): String = knownTags[tag] ?: tag

    /** Expands each ` / `-separated part of a short tag. */
    fun longTag(tag: String): String {
        val long = mapOf(
            "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to "", "" to ""
        )
        return tag.split(" / ").joinToString(" / ") { lt ->
            val key = lt.split("")
            (long[key[0]] ?: key[0]) + if (key.size > 1) "" + key.drop(1).joinToString("") else ""
        }
    }

    /** Drops gender from each ` / `-separated part of a tag, merging parts that become equal. */
    private fun withoutGender(tag: String): String =
        tag.split(" / ").map { part -> if ("" in part || "" in part) "" else part }.distinct().joinToString(" / ")

    /** Colour for a tag: masculine or feminine, or secondary when it is neither or both. */
    internal fun tagColor(tag: String, p: Palette): Color {
        val masculine = "" in tag
        val feminine = "" in tag
        return when { masculine && !feminine -> p.masculine; feminine && !masculine -> p.feminine; else -> p.secondary }
    }

    private fun String.trimSpaces(): String = this.trimmingWhitespaces()

    /** Number of grapheme clusters (user-perceived characters) in `s`. */
    private fun count(s: String): Int {
        val it = BreakIterator.getCharacterInstance().apply { setText(s) }
        var n = 0
        while (it.next() != BreakIterator.DONE) n++
        return n
    }

}
