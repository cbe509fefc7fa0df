package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import xyz.brinotro.ouimot.app.library.BarTitle

object ComposableSingletonsPrepView {
  internal val `lambda$1138487232`: @Composable () -> Unit = @Composable {
    SectionNote(
      text = "\u4e00\u6761\u8d2f\u7a7f\u8fd9\u4e2a\u60c5\u5883\u7684\u77ed\u8def\u7ebf\uff1a\u8bfb\u3001\u542c\u3001\u8bf4\u3001\u5199\u91cc\u6311\u51fa\u7684\u51e0\u9053\u9898\u3002",
    )
  }

  internal val `lambda$_1963707532`: @Composable () -> Unit = @Composable {
    SectionHeader(
      text = "\u6309\u4efb\u52a1\u5305",
    )
  }

  internal val `lambda$_860816723`: @Composable () -> Unit = @Composable {
    // Inner quotes are escaped as \" so the text stays one string literal.
    SectionNote(
      text = "\u8fd9\u4e9b\u8bcd\u6765\u81ea\u8bcd\u5e93\uff0c\u505a\u9898\u65f6\u4f1a\u7528\u5230\u3002\"\u5b66\u8fc7\"\u6307\u5728\u6bcf\u65e5\u5b66\u4e60\u91cc\u89c1\u8fc7\uff1b\u70b9\u5f00\u53ef\u4ee5\u770b\u8bcd\u6761\u3002\"\u5148\u5b66\u8fd9\u4e9b\u8bcd\"\u628a\u6ca1\u5b66\u8fc7\u7684\u8bcd\u5f53\u4f5c\u65b0\u8bcd\u5b66\u4e00\u904d\uff0c\u7b97\u5728\u4eca\u5929\u7684\u65b0\u8bcd\u91cc\u3002",
    )
  }

  internal val `lambda$456353722`: @Composable () -> Unit = @Composable {
    // BarTitle is imported from the library package. The other content here is called without an
    // import.
    BarTitle(
      text = "\u5907\u8003",
    )
  }
}
