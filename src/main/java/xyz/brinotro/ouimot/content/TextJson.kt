package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

// ExamItem.Text 的 JSON 表示，zh 可省略
@Serializable
internal class TextJson(val fr: String, val zh: String? = null)
