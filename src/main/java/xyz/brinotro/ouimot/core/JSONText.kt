/*
 * Converts between JSONValue trees and JSON text. Writing walks the tree recursively, appending to
 * one StringBuilder: numbers go through numberText and swiftDescription, strings through
 * writeString, and object entries are emitted in code-point key order. Any failure in the walk,
 * such as a non-finite number or too deep nesting, makes the whole result the text null. Parsing
 * runs a single-use Parser whose cursor is shared by all its methods; the first syntax error
 * throws Malformed, which parse turns into a null result.
 */
package xyz.brinotro.ouimot.core

import java.math.BigDecimal

// JSON writer and parser. Output is canonical: object keys sorted by code point.
object JSONText {
    /**
     * 2^53, below which every integer is exactly representable as a Double; it selects plain
     * integer text in numberText and exponent form in swiftDescription.
     */
    private const val twoTo53 = 9007199254740992.0

    fun write(value: JSONValue): String {
        val out = StringBuilder()
        // A false from the recursive writer throws away the partial buffer, so one bad value
        // anywhere replaces the entire document with null.
        return if (write(value, out, depth = 0)) out.toString() else "null"
    }

    /**
     * Returns false on the first failure; the returns inside the loops below leave this whole
     * call, and the false propagates up through every enclosing container.
     */
    private fun write(value: JSONValue, out: StringBuilder, depth: Int): Boolean = when (value) {
        JSONValue.Null -> { out.append("null"); true }
        is JSONValue.Bool -> { out.append(if (value.value) "true" else "false"); true }
        is JSONValue.Number -> {
            val n = numberText(value.value) ?: return false
            out.append(n)
            true
        }
        is JSONValue.String -> { writeString(value.value, out); true }
        is JSONValue.Array -> {
            // The top container is at depth 0, so the 512th nested container (depth 511) fails.
            if (depth >= 511) false else {
                out.append('[')
                // Prefixes a comma before every element after the first.
                var prefix: String? = null
                for (element in value.value) {
                    if (prefix != null) out.append(prefix)
                    prefix = ","
                    if (!write(element, out, depth + 1)) return false
                }
                out.append(']')
                true
            }
        }
        is JSONValue.Object -> {
            if (depth >= 511) false else {
                out.append('{')
                var prefix: String? = null
                // Entries are sorted into a new list, so the map's own order is ignored:
                // {"b":1,"a":2} is written as {"a":2,"b":1}.
                for ((k, v) in value.value.entries.sortedWith { a, b -> compareCodePoints(a.key, b.key) }) {
                    if (prefix != null) out.append(prefix)
                    prefix = ","
                    writeString(k, out)
                    out.append(':')
                    if (!write(v, out, depth + 1)) return false
                }
                out.append('}')
                true
            }
        }
    }

    // Shared decimal text (integer-valued exact-2^53 range -> plain integer;
    // else shortest round-trip minus trailing ".0"; non-finite => null which
    // callers treat as fail-closed).
    fun numberText(value: Double): String? {
        // toLong truncates, so equality means the value is integral. 3.0 gives "3", and -0.0 also
        // passes and gives "0". NaN truncates to 0 and never compares equal, so it falls through.
        if (value.toLong().toDouble() == value && kotlin.math.abs(value) < twoTo53) {
            return value.toLong().toString()
        }
        // NaN and both infinities fail this comparison.
        if (!(kotlin.math.abs(value) <= Double.MAX_VALUE)) return null // non-finite
        // Removing ".0" turns 2^53 itself, which is not above the bound in swiftDescription and
        // prints as "9007199254740992.0", into an integer.
        return swiftDescription(value).removeSuffix(".0")
    }

    // Formats a Double in the shape of Swift's String(Double) description.
    fun swiftDescription(value: Double): String {
        val negative = value < 0.0 || (value == 0.0 && 1.0 / value < 0.0)
        val magnitude = kotlin.math.abs(value)
        if (magnitude == 0.0) return if (negative) "-0.0" else "0.0"
        // The value equals 0.digits × 10^exponent; 1.5 gives ("15", 1).
        val (digits, exponent) = shortestDigits(magnitude)
        val out = StringBuilder()
        if (negative) out.append('-')
        // The printed exponent is exponent − 1 and is padded to two digits. 0.00001 has exponent
        // −4 and prints as "1e-05", while 0.0001 has exponent −3 and stays "0.0001".
        if (magnitude > twoTo53 || exponent < -3) {
            out.append(digits[0])
            if (digits.length > 1) out.append('.').append(digits, 1, digits.length)
            out.append('e')
            out.append(if (exponent - 1 >= 0) '+' else '-')
            if (kotlin.math.abs(exponent - 1) < 10) out.append('0')
            out.append(kotlin.math.abs(exponent - 1))
        } else if (exponent <= 0) {
            out.append("0.")
            repeat(-exponent) { out.append('0') }
            out.append(digits)
        } else {
            // 1500.0 has digits "15" and exponent 4, giving "15" + "00" + ".0".
            if (exponent >= digits.length) {
                out.append(digits)
                repeat(exponent - digits.length) { out.append('0') }
                out.append(".0")
            } else {
                // 12.5 has digits "125" and exponent 2, split after two digits.
                out.append(digits, 0, exponent).append('.').append(digits, exponent, digits.length)
            }
        }
        return out.toString()
    }

    // Returns the significant digits of magnitude (no trailing zeros) and the
    // position of the decimal point relative to the first digit, magnitude > 0.
    private fun shortestDigits(magnitude: Double): Pair<String, Int> {
        // Double.toString yields a decimal that parses back to the same double. Stripping zeros
        // gives 1500.0 as unscaled 15 with scale −2, so the exponent is 2 − (−2) = 4.
        val canonicalDecimal = BigDecimal(magnitude.toString()).stripTrailingZeros()
        val canonicalDigits = canonicalDecimal.unscaledValue().toString()
        val canonicalExponent = canonicalDigits.length - canonicalDecimal.scale()
        if (canonicalDigits.length != 2) return canonicalDigits to canonicalExponent
        // A two-digit result may also have a one-digit form that round-trips;
        // among those, take the one closest to the exact value.
        val exactValue = BigDecimal(magnitude)
        val candidateDigitsValue = canonicalDigits[0] - '0'
        var bestDigits = canonicalDigits
        var bestExponent = canonicalExponent
        var bestScaledDistance: BigDecimal? = null
        // For digits "47", the candidates are 4 and 5 at the first digit's position. A leading 9
        // yields 10 here, and stripping below turns it into digit "1" one place higher.
        for (leadingDigit in listOf(candidateDigitsValue, candidateDigitsValue + 1)) {
            val mantissa = BigDecimal(leadingDigit).scaleByPowerOfTen(canonicalExponent - 1)
            if (mantissa.toDouble() != magnitude) continue // only round-tripping values qualify
            val distance = mantissa.subtract(exactValue).abs()
            // The comparison is strict, so on a tie the lower candidate found first is kept.
            if (bestScaledDistance == null || distance < bestScaledDistance) {
                bestDigits = mantissa.stripTrailingZeros().unscaledValue().toString()
                bestExponent = bestDigits.length - mantissa.stripTrailingZeros().scale()
                bestScaledDistance = distance
            }
        }
        return bestDigits to bestExponent
    }

    // Unicode code point order (not UTF-16 `<`): astral keys sort above
    // U+E000..U+FFFF (java.lang.String.compareTo is char-by-char UTF-16 unit
    // order). Compares assembled code points at a divergence.
    private fun compareCodePoints(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            if (ca != cb) return ca.compareTo(cb)
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        // Reached when one string is a code-point prefix of the other; the one with fewer
        // remaining chars sorts first, and equal strings give 0.
        return (a.length - i).compareTo(b.length - j)
    }

    private fun writeString(s: String, out: StringBuilder) {
        out.append('"')
        var i = 0
        while (i < s.length) {
            when (val c = s[i]) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c.code < 0x20) out.append("\\u00").append(Character.forDigit(c.code shr 4, 16)).append(Character.forDigit(c.code and 0xF, 16)) else out.append(c)
            }
            i++
        }
        out.append('"')
    }

    /**
     * Only Malformed is caught and turned into null.
     */
    fun parse(text: String): JSONValue? = try { Parser(text).document() } catch (e: Malformed) { null }

    // Parser grammar: one optional leading U+FEFF; any JSON value at the top
    // level; containers nest to 512 and accept a trailing comma; string
    // escapes are exactly " \ / b f n r t u, raw control characters are
    // invalid and unpaired surrogates are rejected; duplicate object keys
    // keep the first value.
    private class Malformed : Exception(null, null, false, false)

    /**
     * Each parsing method expects i at the first char of its token and leaves i just past it. An
     * instance is used once, from document.
     */
    private class Parser(private val s: String) {
        private var i = 0

        fun document(): JSONValue {
            // Only one byte-order mark is skipped; a second one reaches number() and fails.
            if (s.startsWith('\uFEFF')) i = 1
            skipSpace()
            val v = value(0)
            skipSpace()
            // Any non-whitespace char after the value makes the document malformed.
            if (i < s.length) fail()
            return v
        }

        private fun fail(): Nothing = throw Malformed()

        private fun skipSpace() {
            // Only the four JSON whitespace chars count; other Unicode spaces are syntax errors.
            while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i += 1
        }

        /**
         * Only containers raise the depth. The top-level object or array is at depth 1, so 512
         * nested levels pass.
         */
        private fun value(depth: Int): JSONValue {
            if (i >= s.length) fail()
            return when (s[i]) {
                '{' -> obj(depth + 1)
                '[' -> array(depth + 1)
                '"' -> JSONValue.String(string())
                't' -> literal("true", JSONValue.Bool(true))
                'f' -> literal("false", JSONValue.Bool(false))
                'n' -> literal("null", JSONValue.Null)
                else -> number()
            }
        }

        private fun literal(word: String, value: JSONValue): JSONValue {
            // "nul" fails here. "nullx" consumes null, and the caller's separator or end check
            // then rejects the x.
            if (!s.startsWith(word, i)) fail()
            i += word.length
            return value
        }

        private fun array(depth: Int): JSONValue {
            if (depth > 512) fail()
            i += 1
            val output = mutableListOf<JSONValue>()
            skipSpace()
            // "[]" and "[ ]" return an empty list without reading a value.
            if (i < s.length && s[i] == ']') { i += 1; return JSONValue.Array(output) }
            while (true) {
                // Elements receive this container's depth, and value adds one for any nested
                // container.
                output.add(value(depth))
                skipSpace()
                if (i >= s.length) fail()
                when (s[i]) {
                    ',' -> {
                        i += 1
                        skipSpace()
                        // A comma followed by ']' ends the array, so "[1,]" yields [1]. "[,]"
                        // still fails, because a value is required first.
                        if (i < s.length && s[i] == ']') { i += 1; return JSONValue.Array(output) }
                    }
                    ']' -> { i += 1; return JSONValue.Array(output) }
                    else -> fail()
                }
            }
        }

        private fun obj(depth: Int): JSONValue {
            if (depth > 512) fail()
            i += 1
            // Keeps keys in first-occurrence order.
            val output = linkedMapOf<String, JSONValue>()
            skipSpace()
            if (i < s.length && s[i] == '}') { i += 1; return JSONValue.Object(output) }
            while (true) {
                if (i >= s.length || s[i] != '"') fail()
                val key = string()
                skipSpace()
                if (i >= s.length || s[i] != ':') fail()
                i += 1
                skipSpace()
                // The value is parsed even for a duplicate key; the first
                // occurrence wins.
                val v = value(depth)
                // {"a":1,"a":2} yields a=1.
                if (key !in output) output[key] = v
                skipSpace()
                if (i >= s.length) fail()
                when (s[i]) {
                    ',' -> {
                        i += 1
                        skipSpace()
                        if (i < s.length && s[i] == '}') { i += 1; return JSONValue.Object(output) }
                    }
                    '}' -> { i += 1; return JSONValue.Object(output) }
                    else -> fail()
                }
            }
        }

        private fun string(): String {
            // Skips the opening quote, which the caller has already checked.
            i += 1
            val output = StringBuilder()
            while (i < s.length) {
                val char = s[i++]
                when {
                    char == '"' -> return output.toString()
                    char == '\\' -> {
                        if (i >= s.length) fail()
                        when (val esc = s[i++]) {
                            '"' -> output.append('"')
                            '\\' -> output.append('\\')
                            '/' -> output.append('/')
                            'b' -> output.append('\b')
                            'f' -> output.append('\u000C')
                            'n' -> output.append('\n')
                            'r' -> output.append('\r')
                            't' -> output.append('\t')
                            'u' -> {
                                val first = hex4()
                                if (first.isHighSurrogate()) {
                                    if (!s.startsWith("\\u", i)) fail()
                                    i += 2
                                    val second = hex4()
                                    if (!second.isLowSurrogate()) fail()
                                    output.append(first).append(second)
                                } else if (first.isLowSurrogate()) {
                                    fail()
                                } else {
                                    output.append(first)
                                }
                            }
                            else -> fail()
                        }
                    }
                    // Raw chars below 0x20 must be escaped; other raw chars, including surrogates,
                    // are copied unchanged.
                    char.code < 0x20 -> fail()
                    else -> output.append(char)
                }
            }
            // Input ended before the closing quote.
            fail()
        }

        private fun hex4(): Char {
            if (i + 4 > s.length) fail()
            var value = 0
            repeat(4) {
                val c = s[i++]
                // The ASCII range check comes first because Character.digit also accepts non-ASCII
                // Unicode digits.
                val digit = if (c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F') Character.digit(c, 16) else -1
                if (digit < 0) fail()
                value = value * 16 + digit
            }
            // Four hex digits are at most 0xFFFF, so the value always fits in a Char.
            return value.toChar()
        }

        private fun number(): JSONValue {
            // `-`?, then `0` or 1-9 digit* (a token starting `0` ends
            // immediately — `01` scans as a lone zero, the trailing `1` fails
            // at the document level), `.` requires a following digit,
            // `e`/`E` optional sign then digits.
            val start = i
            if (i < s.length && s[i] == '-') i += 1
            if (i >= s.length) fail()
            if (s[i] == '0') i += 1
            else if (s[i] in '1'..'9') {
                while (i < s.length && s[i] in '0'..'9') i += 1
            } else fail()
            if (i < s.length && s[i] == '.') {
                i += 1
                if (i >= s.length || s[i] !in '0'..'9') fail()
                while (i < s.length && s[i] in '0'..'9') i += 1
            }
            // Marks the end of the sign, integer and fraction, which the underflow check below
            // scans.
            val floatingEnd = i
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i += 1
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i += 1
                if (i >= s.length || s[i] !in '0'..'9') fail()
                while (i < s.length && s[i] in '0'..'9') i += 1
            }
            val token = s.substring(start, i)
            // The token has already matched JSON number syntax, which Double parsing accepts.
            val value = token.toDouble()
            // "1e400" overflows to infinity and is rejected.
            if (value.isInfinite()) fail()
            // A nonzero mantissa that underflows to zero is rejected.
            if (value == 0.0) for (index in start until floatingEnd) {
                if (s[index] in '1'..'9') fail()
            }
            return JSONValue.Number(value)
        }
    }
}
