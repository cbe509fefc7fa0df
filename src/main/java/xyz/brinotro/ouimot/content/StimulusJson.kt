/*
 * Raw JSON shape of a stimulus, with optional fields nullable; StimulusSerializer turns it into
 * ExamItem.Stimulus.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

@Serializable
internal class StimulusJson(
    val kind: String,
    val title: ExamItem.Text,
    val textFr: String? = null,
    val turns: List<ExamItem.Turn>? = null,
    val sources: List<ExamItem.Source>? = null,
    val audioId: String? = null,
)
