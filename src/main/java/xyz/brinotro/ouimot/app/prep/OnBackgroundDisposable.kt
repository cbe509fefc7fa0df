/*
 * Disposal result for a Compose DisposableEffect that unregisters a lifecycle event observer from
 * its owner when the effect leaves composition or restarts.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnBackgroundDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
