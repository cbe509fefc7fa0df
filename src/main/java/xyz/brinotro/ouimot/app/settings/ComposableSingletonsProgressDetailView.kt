package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.library.BarTitle
import xyz.brinotro.ouimot.app.library.PageTitle
import xyz.brinotro.ouimot.app.library.listMargin

object ComposableSingletonsProgressDetailView {
    /**
     * Page title inset two dp beyond the list margin.
     */
    internal val lambda902487532: @Composable LazyItemScope.() -> Unit = {
        PageTitle("进度", null, Modifier, listMargin() + 2.dp)
    }

    /**
     * The bar repeats the page title text.
     */
    internal val lambda1360458346: @Composable () -> Unit = {
        BarTitle("进度")
    }
}
