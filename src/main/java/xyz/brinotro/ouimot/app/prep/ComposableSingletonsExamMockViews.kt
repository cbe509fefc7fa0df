/*
 * Holds one composable lambda, created once as an object field, that renders a SectionHeader with
 * fixed escaped text.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable

object `ComposableSingletons$ExamMockViewsKt` {
  internal val `lambda$_1249184174`: @Composable () -> Unit = @Composable {
    SectionHeader(
      text = "\u505a\u8fc7\u7684",
    )
  }
}
