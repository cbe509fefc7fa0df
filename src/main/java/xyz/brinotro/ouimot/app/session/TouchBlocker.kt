package xyz.brinotro.ouimot.app.session

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so nothing underneath receives it.
private object TouchBlocker : PointerInputEventHandler {
    /**
     * blockTouches never returns, so this handler runs until pointer input is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            blockTouches()
        }
    }
}
