/*
 * Holds the speaker, close callback and model state so that a plain () -> Unit call reaches
 * sessionScreenClose with them.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.MutableState

import xyz.brinotro.ouimot.app.ui.Speaker

class SessionCloseAction2(
    private val speaker: Speaker,
    private val onClose: () -> Unit,
    private val modelDelegate: MutableState<SessionModel?>
) : () -> Unit {
    override fun invoke() {
        sessionScreenClose(speaker, onClose, modelDelegate)
    }
}
