/*
 * Keeps the given item model, stores the resulting unanswered count and raises the hand-in
 * confirmation flag.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun MockPartRunnerState.keepAndCount(
    model: ExamItemModel,
    unanswered: MutableIntState,
    confirmsHandIn: MutableState<Boolean>,
) {
    keep(model, false)
    // Read after keep, so the count takes in the item just kept.
    unanswered.intValue = unansweredCount()
    confirmsHandIn.value = true
}
