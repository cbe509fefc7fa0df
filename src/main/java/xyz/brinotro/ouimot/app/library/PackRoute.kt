/*
 * Route to one pack by slug; equal slugs give equal routes.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.ui.Route

data class PackRoute(val slug: String) : Route {

    @Composable
    override fun Content() { PackView(slug) }
}
