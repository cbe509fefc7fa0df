/*
 * Releases the accent target on dispose. The identity check leaves alone any target another field
 * has set since.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.DisposableEffectResult

class PaperFieldDisposable(
    private val accents: AccentKeys,
    private val insert: (String) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        if (accents.target === insert) accents.target = null
    }
}
