/*
 * Navigation route keyed by a mission id; rendering it calls MissionView with that id.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

data class MissionRoute(val id: String) : Route {
    @Composable override fun Content() = MissionView(id)
}
