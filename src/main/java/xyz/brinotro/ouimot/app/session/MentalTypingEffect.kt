package xyz.brinotro.ouimot.app.session

/**
 * Reacts to a change of the mental-spelling setting: on the current card, while a spelling
 * prompt is being asked, typing is switched off for mental spelling and back on otherwise.
 */
internal fun mentalTypingEffect(
    lastMental: BooleanArray,
    mental: Boolean,
    state: CardViewState
) {
    // Acts only when the value changes; the single array element keeps the last value across
    // calls.
    if (lastMental[0] == mental) return
    lastMental[0] = mental
    if (
        state.isCurrent() &&
        state.model.stage == SessionModel.Stage.asking &&
        state.card.isSpelling
    ) {
        state.setTyping(!mental)
    }
}
