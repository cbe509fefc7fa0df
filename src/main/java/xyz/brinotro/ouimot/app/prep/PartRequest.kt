package xyz.brinotro.ouimot.app.prep

import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection

/** 某次模考里的一个部分；id 由 runId 和部分的 rawValue 组成。 */
data class PartRequest(val runId: String, val mock: ExamMock, val section: ExamSection) {
    /**
     * Gives one id per section per run, for example "run1/" followed by the section's rawValue.
     */
    val id: String get() = "$runId/${section.rawValue}"
}
