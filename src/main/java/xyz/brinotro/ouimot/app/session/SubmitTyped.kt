/*
 * Grades one typed answer on a SessionModel from a TypedMatch that was already computed. A synonym
 * whose looked-up word has not been written before is recorded, clears the input and returns
 * without grading. A repeated synonym, or one with no looked-up word, falls back to different.
 * Judged results fill the detail and then set the stage, the pending outcome and the moment.
 */
package xyz.brinotro.ouimot.app.session

import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.core.StudyOutcome
import xyz.brinotro.ouimot.core.TypedMatch
import xyz.brinotro.ouimot.core.trimmingWhitespacesAndNewlines
import xyz.brinotro.ouimot.study.CardMaterial

internal suspend fun SessionModel.submitTyped(
    looksUp: Boolean,
    answer: String,
    compared: TypedMatch,
    card: StudyCard,
    material: CardMaterial,
) {
    // The written word is looked up only when asked to.
    val different = if (looksUp) withContext(io) { wordWritten(answer, card.wordId) } else null
    var result = compared
    // Each synonym word is accepted once; after that it counts as a different word.
    if (result == TypedMatch.synonym) {
        // A null lookup, which includes every case where looksUp is false, also turns the synonym
        // into different.
        if (different != null && different.id !in synonymIdsWritten) {
            synonymIdsWritten += different.id
            synonymsWritten += answer.trimmingWhitespacesAndNewlines()
            synonymWritten = different.displayFr
            // Placements get no first-letter hint.
            if (!card.placement) { hintPrefix = SessionModel.prefix(material.word.fr, different.fr); giveFirstLetter() }
            // Returning here leaves stage and both pending outcomes as they were.
            typed = ""; match = TypedMatch.synonym
            return
        }
        result = TypedMatch.different
    }
    match = result
    // An unjudged result only updates match and leaves the detail and stage untouched.
    if (!result.isJudged) return
    val detail = detail()
    detail.input = answer
    detail.match = result
    if (result == TypedMatch.different && card.kind == StudyCard.Kind.Write && different != null) {
        typedWord = different
    }
    if (result.isCorrect) {
        pendingWrong = null
        stage = SessionModel.Stage.correct
        // Whether any hint was used travels with the grade, and a correct answer drops any earlier
        // pendingWrong.
        pendingCorrect = SessionModel.Pending(StudyOutcome.Answered(Grade.good, hints.isNotEmpty()), detail)
        moment(SessionModel.Moment.Right)
    } else {
        pendingWrong = SessionModel.Pending(StudyOutcome.Answered(Grade.again, hints.isNotEmpty()), detail)
        stage = SessionModel.Stage.wrong
        moment(SessionModel.Moment.Wrong)
    }
}
