/*
 * Sets the password held in passwordState, using the given proof. The outcome is written back into
 * shared Compose state: the readable problem, a cleared working flag, and a navigator pop on
 * success.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.sync.ServerClient

internal class PasswordSubmit(
    private val app: AppModel,
    private val given: ServerClient.Proof,
    private val navigator: Navigator,
    private val passwordState: MutableState<String>,
    private val problemState: MutableState<String?>,
    private val workingState: MutableState<Boolean>,
    ) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val problem = app.setPassword(passwordState.value, given)
        // Since readable returns null only for a null problem, the success check below can read
        // the stored value.
        problemState.value = EmailText.readable(problem)
        // Cleared after both success and failure.
        workingState.value = false
        when {
            problemState.value == null -> navigator.pop()
        }
    }
}
