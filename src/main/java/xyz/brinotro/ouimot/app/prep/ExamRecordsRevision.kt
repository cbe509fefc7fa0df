package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Revision counter bumped when a review sheet is disposed, so views that read [value] recompose.
 */
internal object ExamRecordsRevision {
  var value by mutableIntStateOf(0)
    private set

  fun bump() {
    // Only this writes the value, and each call changes it, so readers recompose.
    value += 1
  }
}
