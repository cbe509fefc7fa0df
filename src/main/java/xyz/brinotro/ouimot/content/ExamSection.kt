/*
 * Lists the exam sections, each with a raw string that maps back to it, a Chinese title and an
 * objective flag.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

/** DELF B1 的五个考试部分。 */
@Serializable
enum class ExamSection(val rawValue: String) {
    lexical("lexical"),
    listening("listening"),
    reading("reading"),
    writing("writing"),
    oral("oral");

    val id: String
        get() = rawValue

    val titleZh: String
        get() = when (this) {
            lexical -> "词汇"
            listening -> "听力"
            reading -> "阅读"
            writing -> "写作"
            oral -> "口语"
        }

    val isObjective: Boolean
        get() = this == lexical || this == listening || this == reading

    companion object {
        /**
         * Compares raw strings exactly, so an unknown or differently cased value returns null.
         */
        fun fromRawValue(rawValue: String): ExamSection? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
