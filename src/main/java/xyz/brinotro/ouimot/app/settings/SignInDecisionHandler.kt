/*
 * Function object that passes each sign-in decision to decideSignIn, together with the model and
 * the deciding state it holds.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.MutableState
import xyz.brinotro.ouimot.app.AppModel

internal class SignInDecisionHandler(private val app: AppModel, private val deciding: MutableState<String?>) :
    (AppModel.SignInDecision) -> Unit {
    override operator fun invoke(decision: AppModel.SignInDecision) {
        decideSignIn(app, deciding, decision)
    }
}
