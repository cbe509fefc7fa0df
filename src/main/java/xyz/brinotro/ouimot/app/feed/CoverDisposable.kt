package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.DisposableEffectResult

import xyz.brinotro.ouimot.app.ui.Overlays

/** Releases the cover when its sheet leaves the composition. */
internal class CoverDisposable : DisposableEffectResult {
    /**
     * Each disposal takes back exactly one cover, so each sheet must add exactly one on entry.
     */
    override fun dispose() {
        Overlays.covers -= 1
    }
}
