package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable

/**
 * Each lambda here captures no state, so one shared instance per val serves every caller. A stable
 * reference lets Compose skip the slot when recomposing.
 */
object `ComposableSingletons$ExamMockViewsKt` {
  internal val `lambda$_2100950427`: @Composable () -> Unit = @Composable {
    SectionNote(
      text =
          "\u65f6\u9650\u4e0e TCF Canada \u6b63\u5f0f\u8003\u8bd5\u76f8\u540c\u3002\u6bcf\u90e8\u5206\u5355\u72ec\u8ba1\u65f6\uff0c\u5f00\u59cb\u540e\u5173\u6389 app \u65f6\u95f4\u4e5f\u7167\u6837\u8d70\uff0c\u5230\u70b9\u81ea\u52a8\u4ea4\u5377\uff1b\u5199\u4e0b\u7684\u5185\u5bb9\u6309\u5230\u70b9\u65f6\u7684\u6837\u5b50\u4ea4\u4e0a\u3002\u53ef\u4ee5\u6682\u505c\uff0c\u4f46\u6682\u505c\u8fc7\u7684\u8fd9\u4e00\u6b21\u53ea\u7b97\u7ec3\u4e60\u3002",
    )
  }

  internal val `lambda$_1814860201`: @Composable () -> Unit = @Composable {
    SectionNote(
      text = "\u8fd9\u4e00\u6b21\u6682\u505c\u8fc7\uff0c\u53ea\u7b97\u7ec3\u4e60\u3002",
    )
  }

  internal val `lambda$_869458623`: @Composable () -> Unit = @Composable {
    SectionNote(
      text =
          "\u5efa\u8bae\u6309\u987a\u5e8f\u505a\uff1a\u542c\u529b\u3001\u9605\u8bfb\u3001\u5199\u4f5c\u3001\u53e3\u8bed\u3002\u6bcf\u90e8\u5206\u505a\u5b8c\u624d\u770b\u5f97\u5230\u5b83\u7684\u7b54\u6848\u548c\u89e3\u6790\u3002",
    )
  }

  internal val `lambda$_1249184174`: @Composable () -> Unit = @Composable {
    SectionHeader(
      text = "\u505a\u8fc7\u7684",
    )
  }

  internal val `lambda$1215207586`: @Composable () -> Unit = @Composable {
    SectionNote(
      text = "\u4e0d\u662f\u6b63\u5f0f\u6210\u7ee9\uff1a\u9898\u76ee\u96be\u5ea6\u6ca1\u6709\u7ecf\u8fc7\u7edf\u8ba1\u6821\u51c6\uff0c\u8fd9\u91cc\u53ea\u6570\u7b54\u5bf9\u591a\u5c11\u3002\u5199\u4f5c\u548c\u53e3\u8bed\u662f\u4f60\u81ea\u5df1\u7684\u8bc4\u5206\u3002",
    )
  }
}
