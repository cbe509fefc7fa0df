/*
 * On disposal, releases the player of the item the State holds at that moment, then bumps
 * ExamRecordsRevision.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class ReviewSheetDisposable(private val latestDelegate: State<ExamItemModel?>) : DisposableEffectResult {
  override fun dispose() {
    latestDelegate.value?.player?.release()
    ExamRecordsRevision.bump()
  }
}
