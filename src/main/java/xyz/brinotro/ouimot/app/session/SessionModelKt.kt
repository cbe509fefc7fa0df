/*
 * Text and time helpers for the session: splitting into grapheme clusters, NFC normalization, and
 * fractional seconds between instants.
 */
package xyz.brinotro.ouimot.app.session

import java.text.BreakIterator
import java.text.Normalizer
import java.time.Duration
import java.time.Instant
import java.util.Locale

// Splits the text into user-perceived characters.
internal fun String.characters(): List<String> {
    val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
    boundaries.setText(this)
    // Capacity is the UTF-16 length, which bounds the cluster count.
    val result = ArrayList<String>(length)
    var start = boundaries.first()
    var end = boundaries.next()
    // An empty string yields an empty list, since next() returns DONE at once.
    while (end != BreakIterator.DONE) {
        result.add(substring(start, end))
        start = end
        end = boundaries.next()
    }
    return result
}

/**
 * Returns the same instance when it is already in NFC.
 */
internal fun nfc(text: String): String =
    if (Normalizer.isNormalized(text, Normalizer.Form.NFC)) text else Normalizer.normalize(text, Normalizer.Form.NFC)

/**
 * A -0.5 s gap has seconds -1 and nanos 500,000,000, which sum to -0.5.
 */
internal fun seconds(from: Instant, to: Instant): Double =
    Duration.between(from, to).let { it.seconds + it.nano / 1_000_000_000.0 }
