package xyz.brinotro.ouimot.app.session

import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.TypedMatch
import xyz.brinotro.ouimot.study.SetMaterial

/// Grades every blank of a set at once. Blanks that are not yet judged are kept in
/// setNeedsArticle; otherwise the stage and moment follow from whether every blank passed
/// without a synonym.
internal suspend fun SessionModel.submitSet(
    lookups: List<Int>,
    material: SetMaterial,
    texts: List<String>,
    compared: List<TypedMatch?>,
) {
    // The io lookup is skipped when no position needs it; written is then empty, so every synonym
    // becomes different.
    val written = if (lookups.isEmpty()) emptyMap<Int, Word?>()
        else withContext(io) { writtenWords(lookups, texts, material) }
    // Pending positions keep whatever verdict they held before.
    val verdicts = setVerdicts.toMutableList()
    val pending = mutableSetOf<Int>()
    for (position in material.members.indices) {
        val text = texts[position]
        var match = compared[position]
        // A null comparison is an empty blank: it fails at once and is never pending.
        if (match == null) {
            verdicts[position] = SetVerdict(passed = false, gaveUp = true)
            continue
        }
        // A synonym that matches no written word is graded as a different word.
        if (match == TypedMatch.synonym) {
            val looked = written[position]
            if (looked != null) {
                verdicts[position] = SetVerdict(
                    passed = true, match = TypedMatch.synonym, input = text, synonym = looked,
                )
                continue
            }
            match = TypedMatch.different
        }
        if (match.isJudged) verdicts[position] = SetVerdict(
            passed = match.isCorrect, match = match, input = text,
            writtenWord = if (match == TypedMatch.different) written[position] else null,
        )
        else pending += position
    }
    setVerdicts = verdicts
    setNeedsArticle = pending
    // Stage and moment wait until no blank is pending.
    if (pending.isNotEmpty()) return
    // A synonym passes its own blank but still makes the whole set wrong.
    val allPassed = verdicts.all { it != null && it.passed && it.synonym == null }
    stage = if (allPassed) SessionModel.Stage.correct else SessionModel.Stage.wrong
    moment(if (allPassed) SessionModel.Moment.Right else SessionModel.Moment.Wrong)
}
