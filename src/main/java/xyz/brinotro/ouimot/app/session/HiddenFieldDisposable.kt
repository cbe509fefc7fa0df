/*
 * On dispose, clears the shared accent target only if it is still this exact insert callback,
 * compared by identity.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.DisposableEffectResult

class HiddenFieldDisposable(
    private val accents: AccentKeys,
    private val insert: (String) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (accents.target === insert) accents.target = null
    }
}
