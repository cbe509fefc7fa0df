/*
 * On dispose, releases the runner state, then bumps the exam records revision.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.DisposableEffectResult

internal class MockPartRunnerDispose(
    private val state: MockPartRunnerState,
) : DisposableEffectResult {
    override fun dispose() {
        state.release()
        ExamRecordsRevision.bump()
    }
}
