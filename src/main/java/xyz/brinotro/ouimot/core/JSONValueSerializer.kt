/*
 * Bridges JSONValue and kotlinx.serialization's JsonElement tree so that JSONValue can appear
 * inside classes handled by the Json format. serialize and deserialize only unwrap the
 * Json-specific encoder or decoder and then delegate to element and value, which recurse through
 * arrays and objects. Any other format fails with a SerializationException.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * Writes and reads a [JSONValue] as the matching JSON element; works with the JSON format only.
 */
object JSONValueSerializer : KSerializer<JSONValue> {
    /**
     * Reuses JsonElement's descriptor under this type's own serial name, so the schema matches a
     * plain JSON element.
     */
    override val descriptor =
        SerialDescriptor("xyz.brinotro.ouimot.core.JSONValue", JsonElement.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: JSONValue) {
        val json = encoder as? JsonEncoder
            ?: throw SerializationException("JSONValue is written as JSON only")
        json.encodeJsonElement(element(value))
    }

    override fun deserialize(decoder: Decoder): JSONValue {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("JSONValue is read from JSON only")
        return value(json.decodeJsonElement())
    }

    /**
     * Numbers are emitted as unquoted literals of JSONText.numberText's output, so that text is
     * written as is; a null result from numberText throws.
     */
    fun element(value: JSONValue): JsonElement = when (value) {
        JSONValue.Null -> JsonNull
        is JSONValue.Bool -> JsonPrimitive(value.value)
        is JSONValue.Number -> JsonUnquotedLiteral(
            JSONText.numberText(value.value)
                ?: throw SerializationException("${value.value} is not a JSON number"),
        )
        is JSONValue.String -> JsonPrimitive(value.value)
        is JSONValue.Array -> JsonArray(value.value.map(::element))
        is JSONValue.Object -> JsonObject(value.value.mapValues { element(it.value) })
    }

    fun value(element: JsonElement): JSONValue = when (element) {
        JsonNull -> JSONValue.Null
        is JsonObject -> JSONValue.Object(element.mapValues { value(it.value) })
        is JsonArray -> JSONValue.Array(element.map(::value))
        is JsonPrimitive -> when {
            // The order matters. Quoted content is checked first so that "true" or "1" stay
            // strings, while unquoted true and false become Bool. Anything else is parsed as a
            // double, and unparsable or non-finite content throws; for example, unquoted 1 becomes
            // Number(1.0).
            element.isString -> JSONValue.String(element.content)
            element.content == "true" -> JSONValue.Bool(true)
            element.content == "false" -> JSONValue.Bool(false)
            else -> element.content.toDoubleOrNull()
                ?.takeIf { it.isFinite() }?.let { JSONValue.Number(it) }
                ?: throw SerializationException("not a JSON value: ${element.content}")
        }
    }
}
