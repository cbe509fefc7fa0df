/*
 * Keeps three composable lambdas that draw nothing, two taking a BoxScope receiver and one taking
 * none, so each is built once and reused.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// Empty default slot contents.
object ComposableSingletonsPrepChrome {
  internal val `lambda$_131553612`: @Composable BoxScope.() -> Unit = @Composable {}

  internal val `lambda$_956659973`: @Composable () -> Unit = @Composable {}

  internal val `lambda$_1415148138`: @Composable BoxScope.() -> Unit = @Composable {}
}
