/*
 * Signs in through AppModel.signInWithEmail with an email and code. The navigator is popped only
 * when the returned problem is null, and the problem is returned for the caller to display.
 */
package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Navigator

internal class EmailSignInSubmit(
    private val app: AppModel,
    private val navigator: Navigator,
    ) {

    suspend operator fun invoke(
        email: String,
        code: String,
    ): String? {
        val problem = app.signInWithEmail(email, code)
        when {
            problem == null -> navigator.pop()
        }
        return problem
    }
}
