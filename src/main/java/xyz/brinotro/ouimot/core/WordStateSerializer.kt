/*
 * Turns a JSON tree into a WordState: deserialize takes the decoder's element, and read pulls each
 * scalar through Fields and rebuilds every track's card with CardStateSerializer. Encoding always
 * throws, so a WordState can be loaded but not written back.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Reads a WordState from the JSON the rules produced; writing one is refused. */
object WordStateSerializer : KSerializer<WordState> {
    override val descriptor: SerialDescriptor = readOnlyDescriptor("xyz.brinotro.ouimot.core.WordState")
    /**
     * Throws on every call; its Nothing result stands in for Unit.
     */
    override fun serialize(encoder: Encoder, value: WordState) = refuseToWrite(descriptor)
    override fun deserialize(decoder: Decoder): WordState = read(element(decoder, descriptor))

    internal fun read(element: JsonElement): WordState {
        val fields = Fields(element, "WordState")
        // A tracks value that is not a JSON object throws here, before any field goes into the
        // result.
        val tracksObject = fields.element("tracks") as? JsonObject
            ?: throw SerializationException("WordState.tracks: expected an object")
        return WordState(
            rulesVersion = fields.int("rulesVersion"),
            lastSeenDay = fields.int("lastSeenDay"),
            known = fields.bool("known"),
            introducedDay = fields.int("introducedDay"),
            tracks = tracksObject.mapValues { CardStateSerializer.read(it.value) },
        )
    }
}
