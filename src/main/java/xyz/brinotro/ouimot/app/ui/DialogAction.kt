package xyz.brinotro.ouimot.app.ui

/** 확인 창의 한 버튼. */
data class DialogAction(
    val title: String,
    val destructive: Boolean = false,
    val cancel: Boolean = false,
    val action: () -> Unit = {},
)
