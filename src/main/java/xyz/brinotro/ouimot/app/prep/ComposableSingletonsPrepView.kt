/*
 * Holds two reused composable lambdas, one drawing a SectionHeader and one a BarTitle from the
 * library package, each with fixed escaped text.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.library.BarTitle

object ComposableSingletonsPrepView {
  internal val `lambda$_1963707532`: @Composable () -> Unit = @Composable {
    SectionHeader(
      text = "\u6309\u4efb\u52a1\u5305",
    )
  }

  internal val `lambda$456353722`: @Composable () -> Unit = @Composable {
    BarTitle(
      text = "\u5907\u8003",
    )
  }
}
