/*
 * Maps ExamItem.Text to and from the TextJson shape, delegating both directions to the generated
 * TextJson serializer.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TextSerializer : KSerializer<ExamItem.Text> {
    /**
     * Reusing TextJson's descriptor gives Text the same wire schema as TextJson.
     */
    override val descriptor = TextJson.serializer().descriptor

    override fun deserialize(decoder: Decoder): ExamItem.Text {
        val json = decoder.decodeSerializableValue(TextJson.serializer())
        // An absent or null zh becomes an empty string.
        return ExamItem.Text(json.fr, json.zh ?: "")
    }

    override fun serialize(encoder: Encoder, value: ExamItem.Text) {
        encoder.encodeSerializableValue(TextJson.serializer(), TextJson(value.fr, value.zh))
    }
}
