/*
 * Lets a vertical drag move a sheet by writing offset as a fraction of height. On release it
 * either dismisses the sheet or springs it back to 0. Drags do nothing while showing is false.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.ui.Style

internal class SheetDragHandler(
    private val scope: CoroutineScope,
    private val showing: State<Boolean>,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
    private val height: Float,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = {
                if (showing.value) {
                    // Animatable calls suspend, so each one is launched in scope.
                    scope.launch {
                        // Past a fifth of the height the sheet is dismissed rather than returned.
                        if (offset.value > 0.2f) {
                            onDismiss()
                        } else {
                            offset.animateTo(
                                targetValue = 0f,
                                animationSpec = Style.Motion.spring(0.3, 0.0)
                            )
                        }
                    }
                }
            },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                if (showing.value) {
                    scope.launch {
                        // Pixels become a fraction clamped to 0..1. With height 1000, a 150 px
                        // downward drag moves offset from 0 to 0.15.
                        offset.snapTo((offset.value + (dragAmount / height)).coerceIn(0f, 1f))
                    }
                }
            }
        )
    }
}
