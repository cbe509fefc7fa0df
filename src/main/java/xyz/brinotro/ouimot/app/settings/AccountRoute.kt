package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

/** The account screen as a route. */
internal data object AccountRoute : Route {
    /**
     * The route holds no state; every call shows AccountView.
     */
    @Composable
    override fun Content() = AccountView()
}
