/*
 * Reads typed values from one JSON object and throws SerializationException with messages prefixed
 * by the type name and key. Every lookup goes through present, and required adds the failure that
 * tells an absent key apart from an explicit null. Numeric readers first pass through number,
 * which accepts only non-string primitives other than the boolean literals; integer readers then
 * go through whole before narrowing to Int or Long. Each non-null reader calls required first, so
 * a missing key fails with the missing or null message rather than a type error.
 */
package xyz.brinotro.ouimot.core

import java.math.BigDecimal
import kotlin.math.abs
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Field accessor over one JSON object: a missing key and an explicit JSON null are
// equivalent, and booleans are rejected where a number is expected.
internal class Fields(element: JsonElement, private val type: String) {
    /**
     * Constructing Fields on anything but an object fails at once, before any key is read.
     */
    private val fields: JsonObject =
        element as? JsonObject
            ?: throw SerializationException("$type: expected an object")

    private fun present(key: String): JsonElement? =
        fields[key]?.takeIf { it !is JsonNull }

    /**
     * The key is present with a JSON null in the first branch and absent in the second, giving two
     * different messages.
     */
    private fun required(key: String): JsonElement =
        present(key)
            ?: throw SerializationException(
                if (fields.containsKey(key)) {
                    "$type.$key: null where a value is required"
                } else {
                    "$type.$key is missing"
                },
            )

    // A real JSON number, as its content text.
    // `true`/`false` still parse as non-string primitives, so reject them explicitly.
    private fun number(key: String, element: JsonElement): String {
        val primitive = element as? JsonPrimitive
        if (primitive != null && !primitive.isString && primitive.content != "true"
            && primitive.content != "false"
        ) {
            return primitive.content
        }
        throw SerializationException("$type.$key: expected a number")
    }

    // Exact decimal value, rejecting fractions.
    private fun whole(key: String, element: JsonElement): BigDecimal {
        val text = number(key, element)
        return try {
            // toBigIntegerExact throws ArithmeticException for a nonzero fraction, so "2.0" passes
            // as 2 while "2.5" fails; also() keeps the BigDecimal as the result.
            BigDecimal(text).also { it.toBigIntegerExact() }
        } catch (e: ArithmeticException) {
            throw SerializationException("$type.$key: $text is not a whole number")
        } catch (e: NumberFormatException) {
            throw SerializationException("$type.$key: $text is not a number")
        }
    }

    fun intOrNull(key: String): Int? =
        present(key)?.let {
            try {
                // whole already converted its own ArithmeticExceptions, so this catch sees only
                // narrowing failures, e.g. 3000000000 exceeding Int.
                whole(key, it).intValueExact()
            } catch (e: ArithmeticException) {
                throw SerializationException("$type.$key does not fit in an Int")
            }
        }

    fun longOrNull(key: String): Long? =
        present(key)?.let {
            try {
                whole(key, it).longValueExact()
            } catch (e: ArithmeticException) {
                throw SerializationException("$type.$key does not fit in an Int64")
            }
        }

    fun int(key: String): Int {
        // required throws for missing or null, so intOrNull cannot return null here and the !!
        // holds.
        required(key)
        return intOrNull(key)!!
    }

    fun long(key: String): Long {
        required(key)
        return longOrNull(key)!!
    }

    // A JSON number too large for a Double parses as an infinite value, so out-of-range
    // must be rejected, not admitted as ±inf.
    fun double(key: String): Double {
        val text = number(key, required(key))
        // "1e400" parses to Infinity and fails the bound; NaN fails any comparison too.
        return text.toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }
            ?: throw SerializationException("$type.$key: $text does not fit in a Double")
    }

    fun boolOrNull(key: String): Boolean? {
        val element = present(key) ?: return null
        val primitive = element as? JsonPrimitive
        // A quoted "true" is a string and is rejected; only bare literals count.
        if (primitive == null || primitive.isString) {
            throw SerializationException("$type.$key: expected a Bool")
        }
        // A non-string primitive such as 1 reaches the else branch.
        return when (primitive.content) {
            "true" -> true
            "false" -> false
            else -> throw SerializationException("$type.$key: expected a Bool")
        }
    }

    fun bool(key: String): Boolean {
        required(key)
        return boolOrNull(key)!!
    }

    fun stringOrNull(key: String): String? {
        val element = present(key) ?: return null
        val primitive = element as? JsonPrimitive
        // Numbers and booleans are not coerced to text.
        if (primitive != null && primitive.isString) return primitive.content
        throw SerializationException("$type.$key: expected a String")
    }

    fun element(key: String): JsonElement = required(key)

    fun elementOrNull(key: String): JsonElement? = present(key)
}
