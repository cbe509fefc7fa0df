package xyz.brinotro.ouimot.core

import java.text.BreakIterator
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.truncate

// Swift String 의 글리프(Character) 경계 동작과 공백 분류를 흉내 낸다.

/** Swift String.prefix(n): n 글리프(Character)까지의 문자열. */
fun String.swiftPrefix(count: Int): String {
    // UTF-16 length never undercounts glyphs, so a string this short already fits within count.
    if (length <= count) return this
    val iter = BreakIterator.getCharacterInstance().apply { setText(this@swiftPrefix) }
    var end = 0
    repeat(count) {
        end = iter.next()
        // Fewer glyphs than count means the whole string is the prefix.
        if (end == BreakIterator.DONE) return this
    }
    return substring(0, end)
}

/** 글리프(Character) 단위로 나눈 목록. */
fun String.swiftCharacters(): List<String> {
    val iter = BreakIterator.getCharacterInstance().apply { setText(this@swiftCharacters) }
    // Glyph count never exceeds UTF-16 length.
    val out = ArrayList<String>(length)
    var start = iter.first()
    var end = iter.next()
    while (end != BreakIterator.DONE) {
        out.add(substring(start, end))
        start = end
        end = iter.next()
    }
    return out
}

/**
 * Swift String.split(whereSeparator:) 의 whitespace 버전을 흉내 낸다.
 * 빈 부분은 생략한다 (omittingEmptySubsequences).
 */
fun String.splitOnWhitespace(): List<String> {
    val out = ArrayList<String>()
    var start = -1
    for (i in indices) {
        // Scans UTF-16 units, and every listed whitespace is a single unit. Example: " a  b "
        // gives ["a", "b"].
        if (isSwiftWhitespace(this[i])) {
            if (start >= 0) out.add(substring(start, i))
            start = -1
        } else if (start < 0) {
            start = i
        }
    }
    if (start >= 0) out.add(substring(start))
    return out
}

/** Swift Character 의 isWhitespace 분류를 흉내 낸다. */
fun isSwiftWhitespace(c: Char): Boolean =
    when (c) {
        '\t', '\n', '\u000B', '\u000C', '\r', // 탭과 행 구분자
        ' ',                                    // 스페이스
        '\u0085', '\u00A0', '\u1680',           // NEL, NBSP, OGHAM SPACE
        in '\u2000'..'\u200A',                  // EN QUAD..HAIR SPACE
        '\u2028', '\u2029',                     // LINE/PARAGRAPH SEPARATOR
        '\u202F', '\u205F', '\u3000',           // NARROW NBSP, MMSP, IDEOGRAPHIC
        -> true
        else -> false
    }

/** Foundation 의 CharacterSet.whitespaces(탭/스페이스)에 해당하는 문자인지. */
fun isFoundationSpace(c: Char): Boolean =
    c == '\t' || c == ' ' || c == '\u00A0' || c == '\u1680' ||
        c in '\u2000'..'\u200B' || c == '\u202F' || c == '\u205F' || c == '\u3000'

/** Foundation 의 CharacterSet.whitespacesAndNewlines 에 해당하는 문자인지. */
fun isFoundationWhitespaceOrNewline(c: Char): Boolean =
    isSwiftWhitespace(c) || c == '\u200B'

/** Foundation 스타일 트림: 선행·후행 whitespace(탭/스페이스) 제거. */
fun String.trimmingWhitespaces(): String = trim { isFoundationSpace(it) }

/**
 * Foundation 스타일 트림: 선행·후행 whitespace 와 개행을 함께 제거한다.
 * 영폭 공백 U+200B 도 제거 대상에 포함된다.
 */
fun String.trimmingWhitespacesAndNewlines(): String = trim { isFoundationWhitespaceOrNewline(it) }

/**
 * index 가 Swift Character(글리프 클러스터) 경계인지 판단한다.
 *
 * 앞뒤 두 문자가 모두 U+0300 미만이고 CRLF 가 아니면 바로 경계로 보고,
 * 그 외만 BreakIterator 로 판정한다.
 */
fun String.isCharacterBoundary(index: Int): Boolean {
    // Both ends and out-of-range indices count as boundaries, so an empty prefix always matches.
    if (index <= 0 || index >= length) return true
    val a = this[index - 1]
    val b = this[index]
    // Pairs below U+0300 are taken as boundaries without building a BreakIterator; among them only
    // CR LF stays joined.
    if (a.code < 0x300 && b.code < 0x300 &&
        !(a == '\r' && b == '\n')
    ) {
        return true
    }
    val iter = BreakIterator.getCharacterInstance().apply { setText(this@isCharacterBoundary) }
    return iter.isBoundary(index)
}

/** Swift String.hasPrefix — 글자(글리프) 경계에서만 일치로 본다. 빈 접두는 항상 포함한다. */
fun String.hasCharacterPrefix(prefix: String): Boolean =
    startsWith(prefix) && isCharacterBoundary(prefix.length)

/**
 * Swift `String == String` 을 흉내 낸다. 직접 비교가 다르면 양쪽을 NFC 로 정규화해
 * 정규 등가(canonical equivalence)로 비교한다.
 */
infix fun String.swiftEquals(b: String): Boolean {
    val a = this
    if (a == b) return true
    return a.nfc() == b.nfc()
}

/**
 * Already-NFC text is returned as is, skipping normalization.
 */
fun String.nfc(): String =
    if (Normalizer.isNormalized(this, Normalizer.Form.NFC)) this
    else Normalizer.normalize(this, Normalizer.Form.NFC)

/** 부동소수점을 반올림한다. 정확히 반인 값은 0 에서 먼 쪽으로 올린다. */
fun swiftRounded(value: Double): Double {
    val truncated = truncate(value)
    // Example: 2.5 becomes 3.0, -2.5 becomes -3.0, 2.4 becomes 2.0.
    return if (abs(value - truncated) >= 0.5) truncated + sign(value) else truncated
}
