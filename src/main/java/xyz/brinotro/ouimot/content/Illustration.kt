package xyz.brinotro.ouimot.content

import kotlin.ranges.IntRange

/**
 * 单词的配图。
 */
data class Illustration(
    val wordId: String,
    val file: MediaFile,
    /** 无障碍描述（中文）。 */
    val altZh: String,
    /** 图注（中文）。 */
    val captionZh: String,
    /** 配图所对应的目标词义（中文）。 */
    val targetSenseZh: String,
    /** 高亮范围，可为空。 */
    val highlight: IntRange?,
)
