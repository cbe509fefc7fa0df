/*
 * Removes the password using the given proof, then stores the readable problem in problemState and
 * clears workingState. The navigator is popped only when no problem was stored.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.sync.ServerClient

internal class RemovePasswordSubmit(
    private val app: AppModel,
    private val given: ServerClient.Proof,
    private val navigator: Navigator,
    private val problemState: MutableState<String?>,
    private val workingState: MutableState<Boolean>,
    ) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val problem = app.removePassword(given)
        // Because readable maps null to null, problemState stays null exactly when removal
        // succeeded.
        problemState.value = EmailText.readable(problem)
        workingState.value = false
        when {
            problemState.value == null -> navigator.pop()
        }
    }
}
