/*
 * Finds where a headword may be broken by giving WordBreak.cut the article's pixel width and a
 * function that measures any piece of the word, both through the caller's TextMeasurer. Results
 * are stored in a process-wide HashMap, so later calls for the same word and font skip the
 * measuring.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.WordBreak

/**
 * The headword is measured in two styles, so each feeds the shared
 * [WordBreak.cut] its own pixel widths:
 *  • the article at 26.4sp, normal weight;
 *  • the word at 44sp, medium weight, letterSpacing −0.4.
 *
 * Memoized on (article, word, serif-family identity): a word's cut
 * points are decided once.
 */
object HeadwordCut {
    /**
     * Density 1 maps 1sp to 1px, so widths come out in font-size units whatever the device; 44sp
     * measures as a 44px font.
     */
    private val unit = Density(1f, 1f)
    private val cache = HashMap<String, WordBreak.Cut?>()

    fun cut(
        word: Word,
        measurer: TextMeasurer,
        serif: FontFamily,
    ): WordBreak.Cut? {
        // A null article becomes empty. identityHashCode keeps separate FontFamily instances
        // apart, so a new serif object gets fresh entries.
        val key =
            "${word.shownArticle ?: ""}|${word.displayFr}|${System.identityHashCode(serif)}"
        return cache.getOrPut(key) {
            WordBreak.cut(
                word.displayFr,
                word.shownArticle
                    ?.let {
                        // The trailing space folds the gap after the article into its width; with
                        // no article the width is 0.0.
                        measurer
                            .measure(
                                text = AnnotatedString(it + " "),
                                style =
                                    TextStyle(
                                        fontSize = 26.4f.sp,
                                        fontFamily = serif,
                                        fontWeight = FontWeight.Normal,
                                    ),
                                softWrap = false,
                                density = unit,
                            ).size.width
                            .toDouble()
                    }
                    ?: 0.0,
            ) { text ->
                measurer
                    .measure(
                        text = AnnotatedString(text),
                        style =
                            TextStyle(
                                fontSize = 44f.sp,
                                fontFamily = serif,
                                fontWeight = FontWeight.Medium,
                                letterSpacing = (-0.4f).sp,
                            ),
                        softWrap = false,
                        density = unit,
                    ).size.width
                    .toDouble()
            }
        }
    }
}
