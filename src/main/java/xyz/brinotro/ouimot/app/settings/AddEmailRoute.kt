/*
 * Route whose content is AddEmailView, passing along the changing flag unchanged.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

data class AddEmailRoute(val changing: Boolean) : Route {
    @Composable override fun Content() = AddEmailView(changing)
}
