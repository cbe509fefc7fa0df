/*
 * Navigation route keyed by a mock run id; rendering it calls MockResultView with that run id.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

data class MockResultRoute(val runId: String) : Route {
    @Composable override fun Content() = MockResultView(runId)
}
