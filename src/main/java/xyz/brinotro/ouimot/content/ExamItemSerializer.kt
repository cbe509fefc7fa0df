/*
 * Converts between the flat ExamItem and the nested ExamItemJson, leaving the JSON reading and
 * writing to the generated ExamItemJson serializer. Encoding wraps difficulty, the feedback fields
 * and the provenance flag in their holder objects. Decoding unwraps them and turns absent optional
 * lists into empty ones.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Reads and writes [ExamItem] through its nested JSON shape [ExamItemJson]. */
object ExamItemSerializer : KSerializer<ExamItem> {
    /**
     * Reuses the wrapper's descriptor so the declared schema matches the nested shape that is
     * actually written and read.
     */
    override val descriptor: SerialDescriptor =
        ExamItemJson.serializer().descriptor

    override fun serialize(encoder: Encoder, value: ExamItem) {
        // objective, freeOutput and revealPolicy are grouped under feedback, and
        // isOriginalPractice becomes ProvenanceJson's only argument.
        val json = ExamItemJson(
            id = value.id,
            ownerId = value.ownerId,
            use = value.use,
            section = value.section,
            itemType = value.itemType,
            themeId = value.themeId,
            targetWordIds = value.targetWordIds,
            contentVersion = value.contentVersion,
            difficulty = DifficultyJson(value.difficulty),
            prompt = value.prompt,
            stimulus = value.stimulus,
            options = value.options,
            hints = value.hints,
            transcriptPracticeAllowed = value.transcriptPracticeAllowed,
            feedback = FeedbackJson(
                objective = value.objective,
                freeOutput = value.freeOutput,
                revealPolicy = value.revealPolicy,
            ),
            provenance = ProvenanceJson(value.isOriginalPractice),
        )

        encoder.encodeSerializableValue(ExamItemJson.serializer(), json)
    }

    override fun deserialize(decoder: Decoder): ExamItem {
        // A missing field that has no default fails here, inside the generated serializer, before
        // any ExamItem is built.
        val json = decoder.decodeSerializableValue(ExamItemJson.serializer())

        // A payload without targetWordIds or hints yields empty lists, so this path never hands
        // null for them to ExamItem; isOriginalPractice is read from
        // provenance.notOfficialExamItem.
        return ExamItem(
            id = json.id,
            ownerId = json.ownerId,
            use = json.use,
            section = json.section,
            itemType = json.itemType,
            themeId = json.themeId,
            targetWordIds = json.targetWordIds ?: emptyList(),
            contentVersion = json.contentVersion,
            difficulty = json.difficulty.target,
            prompt = json.prompt,
            stimulus = json.stimulus,
            options = json.options,
            hints = json.hints ?: emptyList(),
            transcriptPracticeAllowed = json.transcriptPracticeAllowed,
            objective = json.feedback.objective,
            freeOutput = json.feedback.freeOutput,
            revealPolicy = json.feedback.revealPolicy,
            isOriginalPractice = json.provenance.notOfficialExamItem,
        )
    }
}
