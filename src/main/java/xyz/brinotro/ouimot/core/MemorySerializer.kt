/*
 * Turns a JSON element into CardState.Memory through read, which deserialize reaches once element
 * has taken one from the decoder. Because serialize returns Nothing, encoding never completes
 * normally.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/**
 * Read-only: decodes [CardState.Memory] but refuses to write it.
 */
object MemorySerializer : KSerializer<CardState.Memory> {
    override val descriptor: SerialDescriptor = readOnlyDescriptor("xyz.brinotro.ouimot.core.CardState.Memory")
    override fun serialize(encoder: Encoder, value: CardState.Memory): Nothing = refuseToWrite(descriptor)

    override fun deserialize(decoder: Decoder): CardState.Memory =
        read(element(decoder, descriptor))

    internal fun read(element: JsonElement): CardState.Memory {
        val f = Fields(element, "Memory")
        // Argument order matters: the constructor takes stability, then difficulty, then the
        // integer state.
        return CardState.Memory(f.double("stability"), f.double("difficulty"), f.int("state"))
    }
}
