/*
 * Word is a dictionary entry decoded from a content pack, with computed properties on top of the
 * stored fields. shownArticle returns "les" for plural-only words and otherwise falls back to
 * indefiniteArticle. indefiniteArticle in turn depends on grammaticalGender, which reads the raw
 * gender label.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 内容层：一个法语词条，由内容包反序列化得到。
 */
@Serializable
data class Word(
    val id: String,
    val seq: Int,
    val pack: Int,
    val fr: String,
    @SerialName("display_fr")
    val displayFr: String,
    val zh: String,
    /** 词性；含“名词”时才有不定冠词。 */
    val pos: String,
    /** 复数词（les）时 article="les"。 */
    val article: String,
    /** 阳性/阴性/阴阳同形/阴性／阳性/无。 */
    val gender: String,
    val topic: String,
    @SerialName("example_fr")
    val exampleFr: String,
    @SerialName("example_zh")
    val exampleZh: String,
    val hint: String,
    val register: String,
    @SerialName("core")
    val isCore: Boolean,
    val mnemonic: String,
    @SerialName("aliases")
    internal val aliasesJSON: String
) {
    /** 词条别名；内容包序列化为编码数组字符串。 */
    val aliases: List<String>
        get() = decodeStrings(aliasesJSON)

    /** 是否为复数专有词（pluriel tantum），即 article == "les"。 */
    val isPluralOnly: Boolean
        get() = article == "les"

    /**
     * 界面展示用冠词。复数专有词展示 les；其余按词性与阴阳性给不定冠词，
     * 无常规冠词时返回 null。
     */
    val shownArticle: String?
        get() = if (isPluralOnly) "les" else indefiniteArticle

    /**
     * Maps the raw gender label to Gender. Both "阴阳同形" and "阴性／阳性" map to both, and any other
     * label, including an empty one, maps to none.
     */
    val grammaticalGender: Gender
        get() = when (gender) {
            "阳性" -> Gender.masculine
            "阴性" -> Gender.feminine
            "阴阳同形", "阴性／阳性" -> Gender.both
            else -> Gender.none
        }

    val indefiniteArticle: String?
        get() {
            // Returns null unless pos contains "名词" and article is non-empty. For example, a noun
            // labelled "阴性" gets "une", while both and none get null.
            if (!pos.contains("名词") || article.isEmpty()) return null
            return when (grammaticalGender) {
                Gender.masculine -> "un"
                Gender.feminine -> "une"
                Gender.both, Gender.none -> null
            }
        }

    enum class Gender { masculine, feminine, both, none }
}
