package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/** 확인 창을 띄울 자리. */
class Anchor {
    /** 앵커의 경계. 처음에는 Zero다. */
    var bounds: Rect by mutableStateOf(Rect.Zero)
}
