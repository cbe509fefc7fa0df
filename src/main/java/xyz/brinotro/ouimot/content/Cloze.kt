/*
 * Holds one fill-in-the-blank item: the text around the answer, a prompt and the accepted answers.
 */
package xyz.brinotro.ouimot.content

data class Cloze(
    val wordId: String,
    val position: Int,
    val before: String,
    val answer: String,
    val after: String,
    val exampleZh: String,
    val prompt: String,
    val accepted: List<String>,
)
