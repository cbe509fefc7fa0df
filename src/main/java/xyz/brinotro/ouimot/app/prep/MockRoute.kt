/*
 * Navigation route keyed by a mock id; rendering it calls MockView with that id.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

data class MockRoute(val id: String) : Route {
    @Composable override fun Content() = MockView(id)
}
