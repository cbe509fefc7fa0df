package xyz.brinotro.ouimot.app.session

/**
 * Defaults give an asking-stage set with nothing picked or judged; needsArticle keys slots by
 * index, matched and missed by string.
 */
data class SetShown(
    val stage: SessionModel.Stage = SessionModel.Stage.asking,
    val mental: Boolean = false,
    val verdicts: List<SetVerdict?> = emptyList(),
    /** Slot indices that need an article. */
    val needsArticle: Set<Int> = emptySet(),
    val matched: Set<String> = emptySet(),
    val missed: Set<String> = emptySet(),
    val pickedWord: String? = null,
    val pickedMeaning: String? = null,
    val wrongPairs: Int = 0,
    /** The wrong pair, word and meaning. */
    val wrongWord: String? = null,
    val wrongMeaning: String? = null,
    /** Order of the meaning rows. */
    val matchOrder: List<String> = emptyList(),
    val remaining: Int = 0,
)
