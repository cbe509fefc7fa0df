/*
 * A singleton Route whose screen content is only PasswordView, with no parameters.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route

data object PasswordRoute : Route {
    @Composable
    override fun Content() {
        PasswordView()
    }
}
