package xyz.brinotro.ouimot.core

/** 타이핑 판정 결과. */
enum class TypedMatch(val rawValue: String) {
    exact("exact"),
    accents("accents"),
    gender("gender"),
    different("different"),
    /**
     * Raw value is snake case and differs from the constant name.
     */
    missingArticle("missing_article"),
    synonym("synonym");

    /** 정답 여부. exact 만 정답이다. */
    val isCorrect: Boolean get() = this == exact

    /** 정답/오답 판정이 결정된 경우. missingArticle·synonym 이면 false. */
    val isJudged: Boolean get() = this != missingArticle && this != synonym

    companion object {
        /**
         * Unknown raw values give null instead of throwing.
         */
        operator fun invoke(rawValue: String): TypedMatch? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
