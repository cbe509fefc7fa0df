/*
 * A navigation route that finds one bundled license entry by exact name and renders its license
 * view.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import xyz.brinotro.ouimot.app.ui.Route

/** 選択したソフトウェアのライセンスを表示する。見つからなければ何も表示しない。 */
data class SoftwareLicenseRoute(val name: String) : Route {
    @Composable
    override fun Content() {
        val context = LocalContext.current
        // If names repeat, the first entry wins; an unknown name returns early and shows nothing.
        val software = ThirdPartySoftware.bundled(context).firstOrNull { it.name == name } ?: return
        SoftwareLicenseView(software)
    }
}
