package xyz.brinotro.ouimot.app.session

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * Letter-wise comparison of what the learner typed against the expected reading,
 * for display only. The comparison uses [letters], so an accented letter typed
 * precomposed matches its decomposed expected form.
 */
object TypedDiff {

    sealed interface Piece {
        val letter: String

        /** Present in both, in place. */
        data class Same(override val letter: String) : Piece

        /** In the expected reading but not the typed one. */
        data class Missing(override val letter: String) : Piece

        /** Typed but not in the expected reading. */
        data class Extra(override val letter: String) : Piece
    }

    /**
     * Longest-common-subsequence alignment of the typed reading against the
     * expectation, in reading order: matches stand, expected-only letters are
     * Missing, typed-only letters Extra. A substituted letter shows as Missing
     * followed by Extra.
     */
    fun pieces(typed: String, expected: String): List<Piece> {
        val t = typed.letters()
        val e = expected.letters()
        // dp[i][j] = length of the LCS of t[i..] and e[j..]
        val dp = Array(t.size + 1) { IntArray(e.size + 1) }
        for (i in t.indices.reversed()) {
            for (j in e.indices.reversed()) {
                // The extra last row and column stay zero, so an empty suffix on either side has
                // an LCS of length 0.
                dp[i][j] = if (t[i] == e[j]) dp[i + 1][j + 1] + 1
                           else maxOf(dp[i + 1][j], dp[i][j + 1])
            }
        }
        val out = ArrayList<Piece>()
        var i = 0
        var j = 0
        while (i < t.size || j < e.size) {
            when {
                i < t.size && j < e.size && t[i] == e[j] -> {
                    out.add(Piece.Same(t[i])); i++; j++
                }
                // The `i == t.size` test also keeps `dp[i + 1]` in range. On a tie, Missing comes
                // before Extra. For typed "chat" against "chap" this gives c, h, a as Same, then
                // Missing p, then Extra t.
                j < e.size && (i == t.size || dp[i][j + 1] >= dp[i + 1][j]) -> {
                    out.add(Piece.Missing(e[j])); j++
                }
                else -> {
                    // Here `i < t.size` always holds: either the expected side is used up or
                    // skipping the typed letter keeps the longer LCS.
                    out.add(Piece.Extra(t[i])); i++
                }
            }
        }
        return out
    }

    /**
     * The typed reading styled for display: wholly struck through in [bad] when it
     * shares fewer than half of the expected letters, otherwise with extra letters
     * struck through in [bad] and missing letters underlined in [good].
     */
    fun attributed(typed: String, expected: String, good: Color, bad: Color): AnnotatedString {
        val pieces = pieces(typed, expected)
        val shared = pieces.count { it is Piece.Same }
        // With 5 expected letters and 2 shared, 2 < 2.5, so the whole reading is struck. An empty
        // expectation gives 0 < 0, which is false.
        if (shared < expected.letters().size * 0.5) return buildAnnotatedString {
            withStyle(SpanStyle(color = bad, textDecoration = TextDecoration.LineThrough)) { append(typed) }
        }
        return buildAnnotatedString {
            for (piece in pieces) when (piece) {
                is Piece.Same -> append(piece.letter)
                is Piece.Extra -> withStyle(SpanStyle(color = bad, textDecoration = TextDecoration.LineThrough)) { append(piece.letter) }
                is Piece.Missing -> withStyle(SpanStyle(color = good, textDecoration = TextDecoration.Underline)) { append(piece.letter) }
            }
        }
    }
}
