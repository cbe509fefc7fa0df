/*
 * Shared text helpers: splitting on a fixed whitespace set, and NFC normalization that returns the
 * input unchanged when it is already in NFC. splitOnWhitespace uses isSwiftWhitespace to find
 * token boundaries.
 */
package xyz.brinotro.ouimot.study

import java.text.Normalizer

fun splitOnWhitespace(text: String): List<String> {
    val out = mutableListOf<String>()
    // start is -1 between tokens, otherwise the index where the current token began.
    var start = -1
    for (i in text.indices) {
        val isWs = text[i].isSwiftWhitespace()
        if (isWs) {
            // Runs of whitespace produce no empty tokens, so "a  b" gives ["a", "b"].
            if (start >= 0) out.add(text.substring(start, i))
            start = -1
        } else if (start < 0) {
            start = i
        }
    }
    // Keeps a token that runs to the end. Empty or all-whitespace input gives an empty list.
    if (start >= 0) out.add(text.substring(start))
    return out
}

fun nfc(text: String): String =
    if (Normalizer.isNormalized(text, Normalizer.Form.NFC)) text
    else Normalizer.normalize(text, Normalizer.Form.NFC)

fun Char.isSwiftWhitespace(): Boolean =
    this == ' ' || this == '\t' || this == '\n' || code in 0x0B..0x0D ||
            code == 0x0085 || code == 0x00A0 || code == 0x1680 ||
            code in 0x2000..0x200A || code == 0x2028 || code == 0x2029 ||
            code == 0x202F || code == 0x205F || code == 0x3000
