/*
 * Splits a string into user-perceived characters after composing accents, so precomposed and
 * decomposed spellings yield equal letters for comparison.
 */
@file:JvmName("TypedDiffKt")

package xyz.brinotro.ouimot.app.session

import java.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

/** The letters of a string: user-perceived characters after NFC normalization. */
fun String.letters(): List<String> {
    val form = Normalizer.normalize(this, Normalizer.Form.NFC)
    val it = BreakIterator.getCharacterInstance(Locale.ROOT)
    it.setText(form)
    val out = ArrayList<String>(form.length)
    var start = it.first()
    var end = it.next()
    // Each pair of adjacent boundaries is one letter; an empty string yields an empty list,
    // because next() returns DONE at once.
    while (end != BreakIterator.DONE) {
        out.add(form.substring(start, end))
        start = end
        end = it.next()
    }
    return out
}
