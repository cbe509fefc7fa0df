package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable

object ComposableSingletonsPrepRunnerView {
  /**
   * This holds no state, so the one instance is reused on every call.
   */
  internal val `lambda$1058125348`: @Composable () -> Unit = @Composable {
    SectionNote(
      text = "\u8bb0\u5f55\u91cc\u53ef\u4ee5\u56de\u770b\u6bcf\u4e00\u9898\u548c\u89e3\u6790\u3002",
    )
  }
}
