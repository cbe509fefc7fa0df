package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.Composable

object ComposableSingletonsEmailViews {
    /**
     * Footer saying the two entered values do not match.
     */
    internal val lambda90632111: @Composable () -> Unit = {
        ListFooter("两次输入的不一样。")
    }
}
