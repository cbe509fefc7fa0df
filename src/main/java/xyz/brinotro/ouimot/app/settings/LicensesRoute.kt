/*
 * Navigation route whose content is the licenses screen, LicensesView.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route

data object LicensesRoute : Route {
    @Composable
    override fun Content() {
        LicensesView()
    }
}
