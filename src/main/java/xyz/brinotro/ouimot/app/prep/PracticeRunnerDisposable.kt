/*
 * Disposal hook for a Compose effect that releases the player of the latest exam item.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class PracticeRunnerDisposable(
    private val latest: State<ExamItemModel?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the item current at disposal time; a null item or player skips the release.
        latest.value?.player?.release()
    }
}
