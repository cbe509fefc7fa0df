/*
 * Decodes a CardState from a JSON element and never encodes one: serialize only calls
 * refuseToWrite. deserialize passes the decoder's element to read, which builds every field
 * through a Fields wrapper and hands the nested fsrs object to MemorySerializer.read.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

object CardStateSerializer : KSerializer<CardState> {
    override val descriptor: SerialDescriptor = readOnlyDescriptor("xyz.brinotro.ouimot.core.CardState")

    override fun deserialize(decoder: Decoder): CardState = read(element(decoder, descriptor))

    override fun serialize(encoder: Encoder, value: CardState) = refuseToWrite(descriptor)

    internal fun read(json: JsonElement): CardState {
        val f = Fields(json, "CardState")
        // Only lastReviewAt and placed have defaults here: when absent they become 0 and false. A
        // missing fsrs or lastGrade leaves that field null.
        return CardState(
            fsrs = f.elementOrNull("fsrs")?.let { MemorySerializer.read(it) },
            dueDay = f.int("dueDay"),
            dueAt = f.long("dueAt"),
            lastReviewAt = f.longOrNull("lastReviewAt") ?: 0L,
            lastReviewDay = f.int("lastReviewDay"),
            lastGrade = f.stringOrNull("lastGrade")?.let {
                // A lastGrade string that Grade(...) maps to null stops the whole decode with a
                // SerializationException instead of becoming a null grade.
                Grade(it) ?: throw SerializationException("CardState.lastGrade: no grade \"$it\"")
            },
            attempts = f.int("attempts"),
            unassisted = f.int("unassisted"),
            assisted = f.int("assisted"),
            lapses = f.int("lapses"),
            streak = f.int("streak"),
            delayedAttempts = f.int("delayedAttempts"),
            delayedCorrect = f.int("delayedCorrect"),
            checkAttempts = f.int("checkAttempts"),
            needsPractice = f.bool("needsPractice"),
            placed = f.boolOrNull("placed") ?: false,
        )
    }
}
