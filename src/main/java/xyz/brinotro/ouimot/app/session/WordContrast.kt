package xyz.brinotro.ouimot.app.session

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.trimmingWhitespaces
import kotlin.math.ceil

/**
 * Compares a written word with the asked one: which letters differ, and a short note on
 * what kind of mistake it was.
 */
internal object WordContrast {
    /**
     * The letters that differ between the two words, by index (to draw the line under), or null
     * when either is empty or the words do not look like one another.
     */
    fun differingLetters(a: String, b: String): Pair<Set<Int>, Set<Int>>? {
        // Case is folded before comparing, so "Été" and "été" count as the same letters.
        val one = a.lowercase().letters()
        val two = b.lowercase().letters()
        if (one.isEmpty() || two.isEmpty()) return null
        val dp = Array(one.size + 1) { IntArray(two.size + 1) }
        // dp[i][j] is the longest common subsequence of one from i and two from j, filled from the
        // ends.
        for (i in one.indices.reversed()) for (j in two.indices.reversed()) {
            dp[i][j] = if (one[i] == two[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        // Needs at least 60% of the longer word shared, e.g. lengths 5 and 4 need 3 letters in
        // common.
        if (dp[0][0] < maxOf(one.size, two.size) * 0.6) return null
        val first = one.indices.toMutableSet()
        val second = two.indices.toMutableSet()
        var i = 0
        var j = 0
        // Walks one longest common subsequence and removes matched indices; whatever is left
        // differs. On ties it skips a letter of the first word.
        while (i < one.size && j < two.size) {
            if (one[i] == two[j]) { first.remove(i); second.remove(j); i++; j++ }
            else if (dp[i + 1][j] >= dp[i][j + 1]) i++ else j++
        }
        return first to second
    }

    /** The article in the secondary colour and the word, with the marked letters underlined in tint. */
    fun attributed(word: Word, marked: Set<Int>, tint: Color, secondary: Color): AnnotatedString =
        buildAnnotatedString {
            word.shownArticle?.let {
                withStyle(SpanStyle(color = secondary)) { append("$it ") }
            }
            // Indices in marked count the letters of displayFr only; the article is not counted.
            word.displayFr.letters().forEachIndexed { index, character ->
                if (index in marked) withStyle(SpanStyle(color = tint, textDecoration = TextDecoration.Underline)) { append(character) }
                else append(character)
            }
        }

    fun kindAndMeaning(word: Word) = kind(word.pos).let {
        (if (it.isEmpty()) "" else "$it · ") + shortMeaning(word.zh)
    }

    /** The first meaning, without leading parentheticals; the whole text when nothing is left. */
    fun shortMeaning(zh: String): String {
        var text = zh
        // A leading parenthetical without a closing mark stops the stripping and stays in the
        // text.
        while (text.startsWith("（") || text.startsWith("(")) {
            val end = text.indexOfFirst { it == '）' || it == ')' }
            if (end < 0) break
            text = text.substring(end + 1)
        }
        // Keeps text up to the first separator, full-width or ASCII.
        for (index in text.indices) if (text[index] in "；;，,、") { text = text.substring(0, index); break }
        text = text.trimmingWhitespaces()
        return text.ifEmpty { zh }
    }

    /**
     * A short reason for a wrong answer: a near-synonym, the wrong part of speech of the same
     * root, or a look-alike spelling; null when none applies.
     */
    fun note(written: Word, asked: Word, alike: Boolean, synonym: Boolean): String? {
        if (synonym) return "近义词，意思相近，这里要的是这一个"
        val kindWrong = kind(written.pos)
        val kindAsked = kind(asked.pos)
        // Only when both kinds are known, so an empty pos never reports a wrong form.
        if (kindWrong.isNotEmpty() && kindAsked.isNotEmpty() && kindWrong != kindAsked &&
            sameRoot(written.fr, asked.fr)
        ) return "词形不对：要的是${kindAsked}，你写的是$kindWrong"
        if (alike && kindWrong == kindAsked) return "拼写很像，意思不同"
        return null
    }

    /** Whether the words share enough leading letters to come from one stem. */
    fun sameRoot(a: String, b: String): Boolean {
        val one = a.lowercase().letters()
        val two = b.lowercase().letters()
        // Counts the common leading letters, case-folded.
        val shared = one.zip(two).takeWhile { (first, second) -> first == second }.size
        // Needs at least 3, and at least 60% of the shorter word, e.g. lengths 8 and 10 need 5.
        return shared >= maxOf(3, ceil(minOf(one.size, two.size) * 0.6).toInt())
    }

    /** The part of speech before the first ·, ／ or /. */
    fun kind(pos: String): String {
        // Cuts at the first separator, e.g. "n·f" gives "n"; with none, the whole text is
        // returned.
        for (index in pos.indices) if (pos[index] == '·' || pos[index] == '／' || pos[index] == '/') return pos.substring(0, index)
        return pos
    }
}
