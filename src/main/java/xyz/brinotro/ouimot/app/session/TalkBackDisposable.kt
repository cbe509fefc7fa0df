/*
 * Unregisters the touch-exploration listener when the effect leaves composition; with a null
 * manager, dispose does nothing.
 */
package xyz.brinotro.ouimot.app.session

import android.view.accessibility.AccessibilityManager

import androidx.compose.runtime.DisposableEffectResult

class TalkBackDisposable(
    private val managerInlined: AccessibilityManager?,
    private val listenerInlined: AccessibilityManager.TouchExplorationStateChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        managerInlined?.removeTouchExplorationStateChangeListener(listenerInlined)
    }
}
