package xyz.brinotro.ouimot.content

/** 词尾 → 性别的事实。 */
data class GenderEnding(
    /** 规则 / 例外所用的词尾本身（如 `-сь`、`-ость`）。 */
    val ending: String,
    /** 多数规则所指的性别。 */
    val gender: Word.Gender,
    /** 结此词尾的名词中与 [gender] 一致的个数。 */
    val fit: Int,
    /** 结此词尾的名词总数。 */
    val total: Int,
    /** 其他例外。 */
    val otherExceptions: List<String>,
)
