/*
 * Wraps a CardViewState as a Boolean callback that forwards each focus change to focused.
 */
package xyz.brinotro.ouimot.app.session

/** Reference to [CardViewState.focused]. */
internal class ContentFocusedReference(
    private val recordFocus: CardViewState
) : (Boolean) -> Unit {
    override fun invoke(hasFocus: Boolean) = recordFocus.focused(hasFocus)
}
