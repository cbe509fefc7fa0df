/*
 * Route for the scenario list; its Content just composes ScenariosView.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route

/** 情景列表页。 */
internal data object ScenariosRoute : Route {
    @Composable
    override fun Content() {
        ScenariosView()
    }
}
