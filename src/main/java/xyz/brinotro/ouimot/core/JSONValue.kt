/*
 * Models a JSON tree as a sealed set of cases that kotlinx.serialization reads and writes through
 * JSONValueSerializer. Each accessor returns null instead of throwing when the value is a
 * different case or out of range. Text conversion in both directions goes through JSONText.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.Serializable

/**
 * A JSON value: null, boolean, number, string, array or object.
 */
@Serializable(with = JSONValueSerializer::class)
sealed interface JSONValue {
    data object Null : JSONValue

    data class Bool(val value: kotlin.Boolean) : JSONValue

    /** Holds every number as a double; 0.0 and -0.0 are equal and hash alike. */
    class Number(val value: Double) : JSONValue {
        constructor(value: Int) : this(value.toDouble())
        /**
         * Long input is stored as a double, so longs above 2^53 can lose precision; for example,
         * 2^53 + 1 is stored as 2^53.
         */
        constructor(value: Long) : this(value.toDouble())

        override fun equals(other: kotlin.Any?) = other is Number && value == other.value
        override fun hashCode() = if (value == 0.0) 0 else value.hashCode()
        override fun toString() = "Number(value=$value)"
    }

    data class String(val value: kotlin.String) : JSONValue

    data class Array(val value: List<JSONValue>) : JSONValue

    data class Object(val value: Map<kotlin.String, JSONValue>) : JSONValue

    val boolValue: kotlin.Boolean? get() = (this as? Bool)?.value
    val numberValue: Double? get() = (this as? Number)?.value
    val intValue: kotlin.Int? get() = numberValue?.takeIf {
        swiftRounded(it) == it && it >= kotlin.Int.MIN_VALUE && it <= kotlin.Int.MAX_VALUE
    }?.toInt()
    val longValue: kotlin.Long? get() = numberValue?.takeIf {
        // The upper bound is strict because Long.MAX_VALUE is promoted to the double 2^63 in this
        // comparison, and 2^63 itself does not fit in a Long.
        swiftRounded(it) == it && it >= Long.MIN_VALUE && it < Long.MAX_VALUE
    }?.toLong()
    val stringValue: kotlin.String? get() = (this as? String)?.value
    val text: kotlin.String get() = JSONText.write(this)

    /**
     * Returns null both for non-object values and for missing keys.
     */
    operator fun get(key: kotlin.String): JSONValue? = (this as? Object)?.value?.get(key)

    companion object {
        /** Parses JSON text. */
        operator fun invoke(text: kotlin.String) = JSONText.parse(text)
    }
}
