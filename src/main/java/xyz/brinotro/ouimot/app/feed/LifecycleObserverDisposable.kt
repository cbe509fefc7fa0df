/*
 * Stops `observer` from getting `owner`'s lifecycle events once the effect is disposed.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(val owner: LifecycleOwner, val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }

}
