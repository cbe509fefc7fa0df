package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class ReviewSheetDisposable(private val latestDelegate: State<ExamItemModel?>) : DisposableEffectResult {
  override fun dispose() {
    reviewSheetLatest(latestDelegate)?.player?.release()
    // Bumped even when there is no item or player, so record views still refresh.
    ExamRecordsRevision.bump()
  }
}
