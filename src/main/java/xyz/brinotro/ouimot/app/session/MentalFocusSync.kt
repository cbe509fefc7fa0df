/*
 * Resets row focus only when the mental flag flips, remembering the last flag in a one-element
 * array across calls.
 */
package xyz.brinotro.ouimot.app.session

/** mental 变了就记下新值；提问阶段的当前卡片在 mental 时清掉焦点行，否则聚焦第 0 行。 */
internal fun syncMentalFocus(lastMental: BooleanArray, shown: SetShown, state: SetCardState) {
    // Unchanged flag returns early, so focus is left alone between flips.
    if (lastMental[0] == shown.mental) return
    lastMental[0] = shown.mental
    if (state.isCurrent && state.model.stage == SessionModel.Stage.asking) {
        state.focusedRow = if (shown.mental) null else 0
    }
}
