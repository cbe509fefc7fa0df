/*
 * Maps ExamItem.Criterion to and from the CriterionJson shape: decoding builds a list ordered by
 * score from the map, and encoding rebuilds the map from list positions.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Reads and writes a criterion as [CriterionJson], where the point descriptions
 * are keyed by their score ("0" to "3").
 */
object CriterionSerializer : KSerializer<ExamItem.Criterion> {
    /**
     * Reuses the JSON class's descriptor, so the encoded fields match CriterionJson exactly.
     */
    override val descriptor: SerialDescriptor = CriterionJson.serializer().descriptor

    override fun deserialize(decoder: Decoder): ExamItem.Criterion {
        val raw = decoder.decodeSerializableValue(CriterionJson.serializer())
        // Looks up keys in score order, so any missing key fails the whole decode and extra keys
        // such as "4" are dropped.
        val descriptors = (0..3).map { n ->
            raw.descriptors[n.toString()]
                ?: throw SerializationException("no description of $n points")
        }
        return ExamItem.Criterion(raw.id, raw.labelZh, descriptors, raw.evidencePromptZh)
    }

    override fun serialize(encoder: Encoder, value: ExamItem.Criterion) {
        // Each list index becomes its key, for example index 2 gives "2".
        encoder.encodeSerializableValue(
            CriterionJson.serializer(),
            CriterionJson(
                id = value.id,
                labelZh = value.labelZh,
                descriptors = value.descriptors.withIndex().associate { (i, text) -> i.toString() to text },
                evidencePromptZh = value.evidencePromptZh,
            ),
        )
    }
}
