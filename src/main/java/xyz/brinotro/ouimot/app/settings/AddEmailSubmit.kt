/*
 * Sends an email and code to AppModel.addEmail and pops the navigator when no problem comes back.
 * The problem text is returned either way, so the caller can show it.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.MutableState

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.sync.ServerClient

internal class AddEmailSubmit(
    private val app: AppModel,
    private val changing: Boolean,
    private val navigator: Navigator,
    private val proofState: MutableState<ServerClient.Proof?>,
    ) {

    suspend operator fun invoke(
        email: String,
        code: String,
    ): String? {
        // A stored proof is passed only when changing is true. Otherwise null is sent, whatever
        // proofState holds.
        val given = when {
            changing -> proofState.value
            else -> null
        }
        val problem = app.addEmail(email, code, given)
        when {
            problem == null -> navigator.pop()
        }
        return problem
    }
}
