/*
 * Lenient helpers for reading pack text: a decoder and URI parser that yield empty or null instead
 * of throwing, checks on user-perceived character boundaries, and a trim with its own whitespace
 * set. No state is shared; each offset helper builds a fresh root-locale character iterator.
 */
package xyz.brinotro.ouimot.content

import java.net.URI
import java.net.URISyntaxException
import java.text.BreakIterator
import java.util.Locale

/** Decode a stored JSON string array; any corruption reads as empty, never a crash. */
internal fun decodeStrings(json: String?): List<String> {
    if (json == null) return emptyList()
    return try {
        packJson.decodeFromString<List<String>>(json)
    } catch (e: Exception) {
        emptyList()
    }
}

internal fun uriOrNull(text: String?): URI? {
    if (text.isNullOrEmpty()) return null
    return try {
        URI(text)
    } catch (e: URISyntaxException) {
        null
    }
}

internal fun String.isCharacterBoundary(offset: Int): Boolean {
    // Offsets outside 0..length are false; both ends always count.
    if (offset < 0 || offset > length) return false
    if (offset == 0 || offset == length) return true
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(this)
    return iterator.isBoundary(offset)
}

internal fun String.firstScalarOfCharacterBefore(offset: Int): Int {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(this)
    // preceding gives the start of the character that ends at offset: for e plus a combining
    // accent, offset 2 gives 0, so the result is e's code point.
    val start = iterator.preceding(offset).takeIf { it != BreakIterator.DONE } ?: (offset - 1)
    return this.codePointAt(start)
}

/** Trim whitespace and newlines from both ends. */
internal fun String.trimmingWhitespacesAndNewlines(): String {
    var start = 0
    // On an all-whitespace string start reaches length, so the substring is empty.
    var end = length - 1
    while (start <= end && this[start].isContentWhitespace()) start++
    while (end >= start && this[end].isContentWhitespace()) end--
    return substring(start, end + 1)
}

private fun Char.isContentWhitespace(): Boolean =
    this in '\u0009'..'\u000D' ||
        this == ' ' ||
        this == '\u0085' ||
        this == '\u00A0' ||
        this == '\u1680' ||
        this in '\u2000'..'\u200B' ||
        this == '\u2028' ||
        this == '\u2029' ||
        this == '\u202F' ||
        this == '\u205F' ||
        this == '\u3000'
