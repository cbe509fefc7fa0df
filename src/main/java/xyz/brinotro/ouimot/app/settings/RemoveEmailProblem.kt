/*
 * Removes the email through the app model and stores the returned string in emailProblem.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.MutableState
import xyz.brinotro.ouimot.app.AppModel

internal suspend fun removeEmailProblem(app: AppModel, emailProblem: MutableState<String?>) {
    emailProblem.value = app.removeEmail()
}
