package xyz.brinotro.ouimot.app.ui

/** 열린 확인 창. */
data class Confirmation(
    val title: String,
    val message: String,
    val actions: List<DialogAction>,
    val anchor: Anchor,
)
