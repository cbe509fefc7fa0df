package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

/** An option's wire form: only `text.fr` is read back. A private representation, never the public shape. */
@Serializable
internal class OptionJson(val id: String, val text: ExamItem.Text)
