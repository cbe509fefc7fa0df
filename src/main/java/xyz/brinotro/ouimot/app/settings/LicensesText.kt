package xyz.brinotro.ouimot.app.settings

/** 词库来源署名页的文案。 */
object LicensesText {

    /** 把文本拆成段落：段内单换行当空格合并，空行才算段落分割。 */
    fun paragraphs(text: String): List<String> = text.split(Regex("\n\\s*\n")).map { block ->
        block.split("\n").filter { it.isNotBlank() }.joinToString(" ") { it.trim() }
    }.filter { it.isNotEmpty() }

    /** 署名页里说明词库改编来源的那句话；未给出协议时按 CC BY-SA 4.0 写。 */
    fun adaptation(license: String): String = "微墨的词库由上面这些数据改编而成：" +
        "经过挑选、合并和编辑，并加入了为微墨编写的例句和简短释义。" +
        "改编后的词库数据同样按 " + license.ifEmpty { "CC BY-SA 4.0" } + " 共享。"
}
