/*
 * Effect cleanup that stops the model's speech when the effect is disposed.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.DisposableEffectResult

internal class ChannelFeedDispose(private val model: FeedModel) : DisposableEffectResult {
    override fun dispose() {
        model.speech.stop()
    }
}
