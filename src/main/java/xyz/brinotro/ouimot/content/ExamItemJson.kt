/*
 * Nested JSON shape of an exam item that ExamItemSerializer converts to and from ExamItem; prompt,
 * stimulus and options use their own custom serializers.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

/**
 * targetWordIds and hints default to null, so a payload may omit them.
 */
@Serializable
internal class ExamItemJson(
    val id: String,
    val ownerId: String,
    val use: String,
    val section: ExamSection,
    val itemType: String,
    val themeId: String,
    val targetWordIds: List<String>? = null,
    val contentVersion: String,
    val difficulty: DifficultyJson,
    @Serializable(with = TextSerializer::class) val prompt: ExamItem.Text,
    @Serializable(with = StimulusSerializer::class) val stimulus: ExamItem.Stimulus,
    val options: List<@Serializable(with = OptionSerializer::class) ExamItem.Option>,
    val hints: List<ExamItem.Hint>? = null,
    val transcriptPracticeAllowed: Boolean,
    val feedback: FeedbackJson,
    val provenance: ProvenanceJson,
)
