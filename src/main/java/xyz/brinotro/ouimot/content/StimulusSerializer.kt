/*
 * Maps stimuli between the nullable StimulusJson shape and ExamItem.Stimulus, delegating both
 * directions to StimulusJson's generated serializer so the wire format matches that class.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Reads a `stimulus` into one type, using empty values for absent text and lists. */
object StimulusSerializer : KSerializer<ExamItem.Stimulus> {
    /**
     * Sharing this descriptor declares exactly the schema that is read and written.
     */
    override val descriptor: SerialDescriptor = StimulusJson.serializer().descriptor
    override fun deserialize(decoder: Decoder): ExamItem.Stimulus {
        val j = decoder.decodeSerializableValue(StimulusJson.serializer())
        return ExamItem.Stimulus(j.kind, j.title, j.textFr ?: "", j.turns ?: emptyList(), j.sources ?: emptyList(), j.audioId)
    }
    override fun serialize(encoder: Encoder, value: ExamItem.Stimulus) {
        // Empty values are written as they are, so a field absent on input is re-encoded as empty
        // rather than left out.
        encoder.encodeSerializableValue(StimulusJson.serializer(),
            StimulusJson(value.kind, value.title, value.textFr, value.turns, value.sources, value.audioId))
    }
}
