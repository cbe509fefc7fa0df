package xyz.brinotro.ouimot.app.library

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

/** Screen for one category: shows its packs in a shelf view. */
data class PackShelfRoute(val category: String) : Route {
    /**
     * The view receives only the category key, no packs.
     */
    @Composable override fun Content() = PackShelfView(category)
}
