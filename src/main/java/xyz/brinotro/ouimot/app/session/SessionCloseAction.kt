/*
 * Packages the speaker, close callback and model state into a function object that forwards each
 * call to sessionScreenClose.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.MutableState

import xyz.brinotro.ouimot.app.ui.Speaker

class SessionCloseAction(
    private val speaker: Speaker,
    private val onClose: () -> Unit,
    private val modelDelegate: MutableState<SessionModel?>
) : () -> Unit {
    override fun invoke() {
        sessionScreenClose(speaker, onClose, modelDelegate)
    }
}
