package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.DisposableEffectResult

import xyz.brinotro.ouimot.app.AppModel

// Clears the tab bar's dark flag when the feed leaves the composition.
private class TabBarOnDarkReset(val app: AppModel) : DisposableEffectResult {
    override fun dispose() {
        // Set false on every disposal, so no dark flag is left behind.
        app.tabBarOnDark = false
    }
}
