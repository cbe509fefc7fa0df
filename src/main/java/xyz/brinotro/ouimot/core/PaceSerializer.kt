/*
 * Converts Pace to a bare int for kotlinx.serialization and back, writing rawValue and reading it
 * back through the nullable Pace(raw) lookup.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes [Pace] as its raw int. */
object PaceSerializer : KSerializer<Pace> {
    /**
     * The INT primitive descriptor makes formats store a Pace as a single number, not as an
     * object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("xyz.brinotro.ouimot.core.Pace", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: Pace) = encoder.encodeInt(value.rawValue)
    override fun deserialize(decoder: Decoder): Pace {
        val raw = decoder.decodeInt()
        // An int that matches no Pace ends decoding with SerializationException rather than
        // returning null.
        return Pace(raw) ?: throw SerializationException("no pace $raw")
    }
}
