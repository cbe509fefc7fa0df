/*
 * Clears the accent keys' target when the Compose effect holding this result is disposed.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.DisposableEffectResult

/** 释放时，若重音键的目标仍是这个输入回调，就把目标清空。 */
class AccentTargetDisposable(
    private val accents: AccentKeys,
    private val insert: (String) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Reference identity check, so a different callback registered meanwhile stays in place.
        if (accents.target === insert) accents.target = null
    }
}
