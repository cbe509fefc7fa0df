package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.DisposableEffectResult

/** Pauses the feed when it leaves the composition. */
private class FeedPauseDisposable(val model: FeedModel) : DisposableEffectResult {
    override fun dispose() {
        // Called on every disposal, whatever state the model was in.
        model.pause()
    }

}
