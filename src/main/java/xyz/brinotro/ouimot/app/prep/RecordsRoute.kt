/*
 * Route for the records page; its Content just composes PrepRecordsView.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route

/** 记录页。 */
internal data object RecordsRoute : Route {
    @Composable
    override fun Content() {
        PrepRecordsView()
    }
}
