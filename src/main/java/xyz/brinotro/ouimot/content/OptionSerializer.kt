/*
 * Lets ExamItem.Option be read and written as its OptionJson wire form, reusing that form's
 * descriptor so formats see the same shape.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The option serializer, by hand, going through the option's wire form. */
object OptionSerializer : KSerializer<ExamItem.Option> {
    override val descriptor: SerialDescriptor = OptionJson.serializer().descriptor
    override fun deserialize(decoder: Decoder): ExamItem.Option {
        val j = decoder.decodeSerializableValue(OptionJson.serializer())
        return ExamItem.Option(j.id, j.text.fr)
    }

    override fun serialize(encoder: Encoder, value: ExamItem.Option) {
        // Writes an empty string as the Text's second value, so a round trip keeps only id and fr.
        encoder.encodeSerializableValue(OptionJson.serializer(), OptionJson(value.id, ExamItem.Text(value.fr, "")))
    }
}
