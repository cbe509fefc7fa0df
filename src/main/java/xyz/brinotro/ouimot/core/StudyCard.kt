package xyz.brinotro.ouimot.core

/**
 * 학습 카드 한 장.
 */
data class StudyCard(
    val id: Int,
    val wordId: String,
    val kind: Kind,
    /** `null` 이면 트랙 없음. */
    val track: Track?,
    /** 카드의 학습 단계. */
    val phase: ReviewRecord.Phase = ReviewRecord.Phase.learn,
    /** 배치 시험 카드 여부. */
    val placement: Boolean = false,
    /** 카드를 만든 이유. */
    val reason: Reason,
    /** 카드가 나타내는 단계 — 기본값은 `reason`. */
    val stage: Reason = reason,
) {
    /** 배치 시험 카드는 반드시 입력해야 한다. */
    val mustType: Boolean get() = placement

    /**
     * With no else branch, a new Kind won't compile until it is classed as spelling or not.
     */
    val isSpelling: Boolean
        get() = when (kind) {
            Kind.Write, is Kind.Cloze, is Kind.SpellSet -> true
            Kind.Introduce, is Kind.Recall, is Kind.Choice, is Kind.Match -> false
        }

    /**
     * Only SpellSet and Match carry word lists; every other kind gives null.
     */
    val setWords: List<String>?
        get() = when (kind) {
            is Kind.SpellSet -> kind.wordIds
            is Kind.Match -> kind.wordIds
            else -> null
        }

    val isQuestion: Boolean get() = kind != Kind.Introduce

    /**
     * Recall and Choice carry their own cue; every other kind has a fixed cue.
     */
    val cue: Cue
        get() = when (kind) {
            Kind.Introduce -> Cue.text
            is Kind.Recall -> kind.cue
            is Kind.Choice -> kind.cue
            Kind.Write, is Kind.SpellSet -> Cue.meaning
            is Kind.Cloze -> Cue.sentence
            is Kind.Match -> Cue.text
        }

    /**
     * Sealed, so the whens above stay exhaustive without an else branch.
     */
    sealed interface Kind {
        data object Introduce : Kind
        data class Recall(val cue: Cue) : Kind
        data class Choice(val cue: Cue) : Kind
        data object Write : Kind
        /** 짝 맞추기 카드. */
        data class Match(val wordIds: List<String>, val distractor: String?) : Kind
        /** 단어 묶음 철자 카드. */
        data class SpellSet(val wordIds: List<String>) : Kind
        data class Cloze(val position: Int) : Kind
    }

    enum class Reason {
        newWord,
        firstRecall,
        secondRecall,
        placement,
        review,
        startTrack,
        retry,
    }
}
