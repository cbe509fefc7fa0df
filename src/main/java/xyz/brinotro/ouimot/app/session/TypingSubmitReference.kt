/*
 * Adapts a CardViewState into a no-argument callback that triggers submitFromKeyboard.
 */
package xyz.brinotro.ouimot.app.session

/** Reference to [CardViewState.submitFromKeyboard]. */
internal class TypingSubmitReference(
    private val submit: CardViewState
) : () -> Unit {
    override fun invoke() = submit.submitFromKeyboard()
}
