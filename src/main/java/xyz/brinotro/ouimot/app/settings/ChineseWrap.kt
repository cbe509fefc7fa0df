/*
 * Puts word joiners inside short text fragments so that clause fragments and line endings stay
 * together when the text wraps.
 */
package xyz.brinotro.ouimot.app.settings

object ChineseWrap {
    /**
     * Only lines longer than twice tail code points change; with tail 4, a line of 9 code points
     * keeps its first 5 and glues its last 4.
     */
    fun keepTail(text: String, tail: Int = 4): String = text.split('\n').joinToString("\n") { line ->
        if (line.codePointCount(0, line.length) <= tail * 2) line else {
            val i = line.offsetByCodePoints(line.length, -tail)
            line.substring(0, i) + glue(line.substring(i))
        }
    }

    fun clauses(text: String): String {
        val out = StringBuilder()
        var piece = StringBuilder()
        fun flush() {
            val s = piece.toString()
            out.append(if (s.codePointCount(0, s.length) <= 8) glue(s) else s)
            piece = StringBuilder()
        }
        // Each punctuation mark or newline ends a piece, and pieces of at most 8 code points are
        // glued whole.
        for (c in text) {
            piece.append(c)
            if (c in "，。、：；！？,.:;!?\n") flush()
        }
        // Flushes the last piece; an empty piece appends nothing.
        flush()
        return out.toString()
    }

    private fun glue(piece: String): String =
        piece.codePoints().toArray().joinToString(JOIN) { String(Character.toChars(it)) }

    // Word joiner, placed between code points so the piece is not broken across lines.
    private const val JOIN = "\u2060"
}
