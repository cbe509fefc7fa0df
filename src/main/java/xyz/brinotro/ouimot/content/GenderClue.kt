package xyz.brinotro.ouimot.content

/**
 * 名词按词尾判断性别的线索：规则、例外，或无规则。
 * 仅含事实，不含口诀字段。
 */
sealed interface GenderClue {
    /** 词尾的多数性别规则。 */
    data class Rule(val ending: GenderEnding) : GenderClue

    /**
     * 与 [ending] 所示规则性别相反的例外。
     */
    data class Exception(val ending: GenderEnding) : GenderClue

    /** 词尾无规则——只能记。 */
    data object Unpredictable : GenderClue
}
