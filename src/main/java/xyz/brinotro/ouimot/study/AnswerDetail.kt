package xyz.brinotro.ouimot.study

import java.time.Instant
import xyz.brinotro.ouimot.core.Hint
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.TypedMatch

/// カードへの回答の詳細。全項目に既定値がある。
data class AnswerDetail(
    var hints: List<Hint> = emptyList(),
    var gaveUp: Boolean = false,
    var input: String? = null,
    var match: TypedMatch? = null,
    var acceptedByLearner: Boolean = false,
    var selfGraded: Boolean = false,
    var faults: List<SpellingFault> = emptyList(),
    var synonyms: List<String> = emptyList(),
    var shownAt: Instant? = null,
    var duration: Double? = null,
    var session: String? = null,
)
