/*
 * Holds four composable lambdas, each built once as an object field and reused, that render fixed
 * escaped text. Three take no receiver and pass their text to SectionNote or SectionHeader. The
 * fourth shows a ContentUnavailable placeholder.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$PrepRecordsViewKt` {
  internal val `lambda$_774256822`: @Composable () -> Unit = @Composable {
    SectionNote(
      text =
          "\u770b\u4e86\u63d0\u793a\u3001\u4e2d\u6587\u9898\u5e72\u3001\u6587\u7a3f\u6216\u53c2\u8003\u7b54\u6848\u4e4b\u540e\u7684\u4f5c\u7b54\uff0c\u8bb0\u4e3a\u8f85\u52a9\u4f5c\u7b54\u3002\u6a21\u62df\u8003\u7684\u4f5c\u7b54\u4e0d\u7b97\u5728\u8fd9\u91cc\u3002",
    )
  }

  internal val `lambda$_472598467`: @Composable () -> Unit = @Composable {
    SectionHeader(
      text = "\u6a21\u62df\u8003",
    )
  }

  /**
   * The LazyItemScope receiver means this can only run as a lazy list item; the 120 dp top padding
   * moves the placeholder down from the top of the list.
   */
  internal val `lambda$_567617301`: @Composable LazyItemScope.() -> Unit = @Composable {
    ContentUnavailable(
      title = "\u8fd8\u6ca1\u6709\u8bb0\u5f55",
      systemImage = "clock.arrow.circlepath",
      description = "\u505a\u8fc7\u7684\u9898\u3001\u81ea\u8bc4\u548c\u6a21\u62df\u8003\u6210\u7ee9\u4f1a\u8bb0\u5728\u8fd9\u91cc\u3002",
      modifier = Modifier.padding(top = 120.dp),
    )
  }

  internal val `lambda$1810059627`: @Composable () -> Unit = @Composable {
    SectionHeader(
      text = "\u7ec3\u4e60",
    )
  }
}
