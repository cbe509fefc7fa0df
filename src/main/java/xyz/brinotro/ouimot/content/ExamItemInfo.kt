/*
 * Read-only record describing an exam item, with value equality and copying from data class.
 */
package xyz.brinotro.ouimot.content

data class ExamItemInfo(
    val id: String,
    val ownerId: String,
    val isMock: Boolean,
    val section: ExamSection,
    val itemType: String,
    val themeId: String,
    val position: Int,
    val contentVersion: String,
)
