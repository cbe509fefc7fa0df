/*
 * ExamItem describes one exam practice or mock item: a bilingual prompt, the stimulus material,
 * answer options, hints, and either an objective key or a free-output task with a scored rubric.
 * Each nested class is an immutable kotlinx.serialization value. ExamItem, Text, Option, Stimulus
 * and Criterion use the named custom serializers, and the rest use generated ones. The computed
 * properties at the end derive display and flow decisions from use, section, itemType and
 * freeOutput.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

@Serializable(with = ExamItemSerializer::class)
data class ExamItem(
    val id: String,
    val ownerId: String,
    val use: String,
    val section: ExamSection,
    val itemType: String,
    val themeId: String,
    val targetWordIds: List<String>,
    val contentVersion: String,
    val difficulty: String,
    val prompt: Text,
    val stimulus: Stimulus,
    val options: List<Option>,
    val hints: List<Hint>,
    val transcriptPracticeAllowed: Boolean,
    val objective: Objective?,
    val freeOutput: FreeOutput?,
    val revealPolicy: String,
    val isOriginalPractice: Boolean,
) {
    /**
     * Pairs a French string with its Chinese counterpart; the prompt and the stimulus title both
     * use it.
     */
    @Serializable(with = TextSerializer::class)
    data class Text(val fr: String, val zh: String)

    @Serializable(with = OptionSerializer::class)
    data class Option(val id: String, val fr: String)

    @Serializable
    data class Hint(val id: String, val textZh: String, val level: Int)

    @Serializable
    data class Turn(val speaker: String, val textFr: String)

    @Serializable
    data class Source(val id: String, val titleFr: String, val textFr: String, val stanceZh: String)

    /** The material the item is based on. */
    @Serializable(with = StimulusSerializer::class)
    data class Stimulus(
        val kind: String,
        val title: Text,
        val textFr: String,
        val turns: List<Turn>,
        val sources: List<Source>,
        val audioId: String?,
    )

    @Serializable
    data class Objective(
        val correctOptionId: String,
        val rationaleZh: String,
        val evidenceFr: String,
        val distractorRationales: List<Distractor>,
    ) {
        @Serializable
        data class Distractor(val optionId: String, val reasonZh: String)
    }

    /**
     * The fields with null defaults may be absent from input, because the generated serializer
     * treats defaulted properties as optional.
     */
    @Serializable
    data class FreeOutput(
        val inputMode: String,
        val taskType: String,
        val preparationSeconds: Int,
        val productionSeconds: Int? = null,
        val wordCount: WordLimits? = null,
        val checklistZh: List<String>,
        val rubric: List<Criterion>,
        val referenceResponseFr: String,
        val referenceResponseZh: String? = null,
        val referenceSections: ReferenceSections? = null,
        val partnerGraph: PartnerGraph? = null,
    ) {
        /**
         * Sums the per-criterion maxima. For example, three criteria with four descriptors each
         * give 3+3+3 = 9, and an empty rubric gives 0.
         */
        val maxScore: Int get() = rubric.sumOf { it.maxScore }
    }

    @Serializable
    data class WordLimits(
        val min: Int? = null,
        val max: Int? = null,
        val summaryMin: Int? = null,
        val summaryMax: Int? = null,
        val opinionMin: Int? = null,
        val opinionMax: Int? = null,
    ) {
        /**
         * Each range exists only when both bounds are present and low ≤ high. For example, min 120
         * and max 150 give 120..150, while min 150 with max 120, or a missing max, give null.
         */
        val whole: IntRange? get() = range(min, max)
        val summary: IntRange? get() = range(summaryMin, summaryMax)
        val opinion: IntRange? get() = range(opinionMin, opinionMax)

        companion object {
            internal fun range(low: Int?, high: Int?): IntRange? =
                if (low == null || high == null || low > high) null else low..high
        }
    }

    /**
     * The presence of this value alone makes hasTwoPartAnswer true, whatever the itemType.
     */
    @Serializable
    data class ReferenceSections(val summaryFr: String, val opinionFr: String)

    @Serializable(with = CriterionSerializer::class)
    data class Criterion(
        val id: String,
        val labelZh: String,
        val descriptors: List<String>,
        val evidencePromptZh: String,
    ) {
        /**
         * Descriptors are read as levels scored from zero, so five descriptors give a maximum of
         * 4.
         */
        val maxScore: Int get() = descriptors.size - 1
    }

    @Serializable
    data class PartnerGraph(
        val entryNodeId: String? = null,
        val nodes: List<PartnerNode>,
    ) {
        /**
         * Linear search that returns the first node with this id, or null when none matches.
         */
        fun node(id: String): PartnerNode? = nodes.find { it.id == id }
    }

    @Serializable
    data class PartnerNode(
        val id: String,
        val intent: String,
        val learnerQuestionExampleFr: String,
        val partnerTextFr: String,
        val followUpNodeIds: List<String>,
        val terminal: Boolean,
    )

    /**
     * Only the exact lowercase string "mock" counts as a mock.
     */
    val isMock: Boolean get() = use == "mock"

    // Transcript practice is only offered for real listening items.
    val allowsTranscriptPractice: Boolean
        get() = section == ExamSection.listening && !isMock && transcriptPracticeAllowed

    /** Digit suffix of an `oral_t…` / `writing_t…` style [itemType]. */
    val taskNumber: Int?
        get() {
            // Only the final character is read: "writing_t3" gives 3, "oral_tx" gives null, and an
            // empty itemType returns null here.
            val c = itemType.lastOrNull() ?: return null
            if (!itemType.startsWith("oral_t") && !itemType.startsWith("writing_t")) return null
            return if (c in '0'..'9') c - '0' else null
        }

    /** Chinese label for the section and item kind. */
    val kindZh: String
        get() {
            // The task number is clamped to 1..3 before indexing, so task 5 shows as 任务三 and task
            // 0 as 任务一. Types with no task number give null.
            val specific = when (itemType) {
                "intent_response" -> "得体回应"
                "meaning_in_context" -> "语境词义"
                "finite_gap" -> "填空"
                "collocation_gap" -> "搭配填空"
                else -> taskNumber?.let { "任务${listOf("一", "二", "三")[(it - 1).coerceIn(0, 2)]}" }
            }
            // Joins the section title and the specific label with a middle dot. It falls back to
            // the section title alone when no specific label applies.
            return specific?.let { "${section.titleZh} · $it" } ?: section.titleZh
        }

    /** Whether the answer has separate summary and opinion parts. */
    val hasTwoPartAnswer: Boolean
        get() = freeOutput?.referenceSections != null || itemType == "writing_t3"
}
