/*
 * Word count for grading: NFC text is split with splitOnWhitespace, and only tokens containing a
 * letter or number code point count, so "Hello , 42" gives 2, because "," has neither.
 */
package xyz.brinotro.ouimot.study

import java.text.Normalizer

/** 採点・集計の文字列規則 */
object ExamText {

    /** NFC 正規化後、空白区切りトークンのうち文字か数字を含むものの数 */
    fun wordCount(text: String): Int =
        splitOnWhitespace(Normalizer.normalize(text, Normalizer.Form.NFC)).count { word ->
            word.codePoints().anyMatch { isLetterOrDigit(it) }
        }

    /** 文字（Lu/Ll/Lt/Lm/Lo）または数（Nd/Nl/No） */
    private fun isLetterOrDigit(scalar: Int): Boolean {
        // getType returns an int, while the category constants are bytes, so it is converted
        // before comparing.
        val type = Character.getType(scalar).toByte()
        return type == Character.UPPERCASE_LETTER || type == Character.LOWERCASE_LETTER ||
                type == Character.TITLECASE_LETTER || type == Character.MODIFIER_LETTER ||
                type == Character.OTHER_LETTER || type == Character.DECIMAL_DIGIT_NUMBER ||
                type == Character.LETTER_NUMBER || type == Character.OTHER_NUMBER
    }
}
