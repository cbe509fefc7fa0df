@file:JvmName("WordStateKt")

package xyz.brinotro.ouimot.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A descriptor for a type that is only read, shaped as a JSON object. */
internal fun readOnlyDescriptor(name: String): SerialDescriptor =
    SerialDescriptor(name, JsonObject.serializer().descriptor)

/**
 * This returns Nothing, so every write throws whatever type the caller expects.
 */
internal fun refuseToWrite(descriptor: SerialDescriptor): Nothing =
    throw SerializationException("${descriptor.serialName} is only read (Decodable in Swift): keep the JSON text the rules produced")

/** The decoder's JSON tree: these types are read from JSON, and from JSON only. */
internal fun element(decoder: Decoder, descriptor: SerialDescriptor): JsonElement =
    (decoder as? JsonDecoder)?.decodeJsonElement()
        ?: throw SerializationException("${descriptor.serialName} is read from JSON only")
