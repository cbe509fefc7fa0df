/*
 * Converts an ExamAnswer to and from one flat JSON object, and works only with kotlinx JSON
 * encoders and decoders. serialize builds the object through element, and deserialize reads keys
 * in a fixed order: choice, then text, then summary with opinion. Any other encoder, decoder or
 * input shape raises SerializationException.
 */
package xyz.brinotro.ouimot.study

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** [ExamAnswer]를 독립된 `{choice}` / `{text}` / `{summary, opinion}` 객체로 직렬화한다. */
internal object ExamAnswerSerializer : KSerializer<ExamAnswer> {

    /**
     * Reuses JsonObject's descriptor shape under the ExamAnswer serial name.
     */
    override val descriptor = SerialDescriptor(
        serialName = "xyz.brinotro.ouimot.study.ExamAnswer",
        original = JsonObject.serializer().descriptor,
    )

    override fun serialize(encoder: Encoder, value: ExamAnswer) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("ExamAnswer is written as JSON only")
        jsonEncoder.encodeJsonElement(element(value))
    }

    override fun deserialize(decoder: Decoder): ExamAnswer {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("ExamAnswer is read from JSON only")
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("ExamAnswer: expected an object")

        // Key order decides the variant: {"choice":"A","text":"x"} gives Choice("A"), and a JSON
        // null counts as absent, so {"choice":null,"text":"x"} gives Text("x").
        deserializeString(obj, "choice")?.let { return ExamAnswer.Choice(it) }
        deserializeString(obj, "text")?.let { return ExamAnswer.Text(it) }

        // Reached only when neither choice nor text holds a string, so both summary and opinion
        // are required and {} throws "summary is missing".
        val summary = deserializeString(obj, "summary")
            ?: throw SerializationException("ExamAnswer.summary is missing")
        val opinion = deserializeString(obj, "opinion")
            ?: throw SerializationException("ExamAnswer.opinion is missing")
        return ExamAnswer.TwoPart(summary, opinion)
    }

    /**
     * Returns null for a missing key or a JSON null; quoted strings pass, while numbers, booleans,
     * arrays and objects throw.
     */
    private fun deserializeString(obj: JsonObject, key: String): String? {
        val value = obj[key] ?: return null
        if (value is JsonNull) return null
        val primitive = value as? JsonPrimitive ?: throw SerializationException("ExamAnswer.$key: expected a String")
        if (!primitive.isString) throw SerializationException("ExamAnswer.$key: expected a String")
        return primitive.content
    }

    /**
     * Decoding looks fields up by key, so writing opinion before summary does not affect reading
     * the object back.
     */
    internal fun element(value: ExamAnswer): JsonObject = when (value) {
        is ExamAnswer.Choice -> JsonObject(mapOf("choice" to JsonPrimitive(value.option)))
        is ExamAnswer.Text -> JsonObject(mapOf("text" to JsonPrimitive(value.text)))
        is ExamAnswer.TwoPart -> JsonObject(
            linkedMapOf(
                "opinion" to JsonPrimitive(value.opinion),
                "summary" to JsonPrimitive(value.summary),
            )
        )
    }
}
