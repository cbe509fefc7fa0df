/*
 * Decodes store replies with kotlinx.serialization: an ok flag plus optional per-item results,
 * keyed values and word states. Value and Word keep the raw payload private under its wire name
 * and expose a non-null view, so callers never see a missing payload as null.
 */
package xyz.brinotro.ouimot.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.JSONValueSerializer

/**
 * Response shape shared by the store calls; every field except `ok` is optional.
 * Optional JSON payloads use [JSONValueSerializer] and are exposed as [JSONValue.Null] when absent.
 */
@Serializable
internal class Answer(
    val ok: Boolean,
    val error: String? = null,
    val generation: String? = null,
    val results: List<Result>? = null,
    val head: Long? = null,
    val upto: Long? = null,
    val streams: Map<String, Int>? = null,
    val heads: Map<String, String>? = null,
    val words: List<Word>? = null,
    val notes: List<Value>? = null,
    val settings: List<Value>? = null,
) {
    /**
     * expectedSeq falls back to null when the reply omits it.
     */
    @Serializable
    class Result(
        val status: String,
        val expectedSeq: Int? = null,
    )

    @Serializable
    class Value(
        val key: String,
        @Serializable(JSONValueSerializer::class)
        @SerialName("value")
        private val given: JSONValue? = null,
        val rev: Long,
    ) {
        /**
         * A missing or null payload reads as JSONValue.Null; having no backing field, this getter
         * is not serialized.
         */
        val value: JSONValue get() = given ?: JSONValue.Null
    }

    @Serializable
    class Word(
        val wordId: String,
        @Serializable(JSONValueSerializer::class)
        @SerialName("state")
        private val given: JSONValue? = null,
        val rev: Long,
    ) {
        /**
         * Same fallback as Value.value: an absent state becomes JSONValue.Null.
         */
        val state: JSONValue get() = given ?: JSONValue.Null
    }
}
