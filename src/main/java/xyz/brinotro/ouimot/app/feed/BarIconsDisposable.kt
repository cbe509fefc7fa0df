package xyz.brinotro.ouimot.app.feed

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

/** Releases this sheet's entry — whichever way the sheet leaves. */
private class BarIconsDisposable(val window: Window, val request: BarIcons.Request) : DisposableEffectResult {
    override fun dispose() {
        // Uses the window and request captured at construction.
        BarIcons.remove(window, request)
    }
}
