package xyz.brinotro.ouimot.study

/// 四択の選択肢。id は wordId を返す。
data class Choice(
    val wordId: String,
    val meaning: String,
    val isCorrect: Boolean,
) {
    /**
     * Choices for the same word share one id.
     */
    val id: String get() = wordId
}
