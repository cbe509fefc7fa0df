/*
 * Navigation route whose content is the email sign-in screen, EmailSignInView.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route

data object EmailSignInRoute : Route {
    @Composable
    override fun Content() {
        EmailSignInView()
    }
}
