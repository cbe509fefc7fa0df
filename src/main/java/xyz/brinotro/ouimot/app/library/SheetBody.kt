/*
 * Draws a modal bottom sheet whose position comes from one shared progress animation, where 0 is
 * fully open and 1 is shifted down by the whole available height. The scrim's darkness and the
 * panel's offset both read that value, so they always move together. Vertical drags write progress
 * directly. On release the sheet either calls onDismiss or animates back to 0, and a scrim tap or
 * back press also calls onDismiss.
 */
package xyz.brinotro.ouimot.app.library

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.ui.Foreground
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space

// Body of the bottom sheet: a back handler, a dimming scrim that dismisses on tap,
// and the panel that slides with the progress animation and holds the content.
@Composable
private fun Sheet(
    enabled: Boolean,
    onDismiss: () -> Unit,
    progress: Animatable<Float, AnimationVector1D>,
    palette: Palette,
    dismissThreshold: State<Float>,
    scope: CoroutineScope,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Back presses are intercepted only while enabled is true; otherwise they pass on to other
    // handlers.
    BackHandler(enabled) { onDismiss() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // The full box height, not the panel's height after status-bar padding, is the unit for
        // both offset and drag, so progress 1 pushes the panel entirely below the box.
        val sheetHeightPx = with(density) { maxHeight.toPx() }

        // Scrim alpha falls linearly as the sheet moves away: 0.22 at progress 0, 0.11 at 0.5 and
        // 0 at 1.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = (1f - progress.value) * 0.22f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onDismiss() })
        )

        // The offset is applied in graphicsLayer, so dragging moves the drawn panel without
        // changing its measured size.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = Space.xs)
                .graphicsLayer { translationY = progress.value * sheetHeightPx }
                .background(palette.page, RoundedCornerShape(topStart = 38.dp, topEnd = 38.dp))
                // Swallows taps so they don't reach the scrim below.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .pointerInput(Unit) {
                    detectVerticalDragGestures(
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch {
                                // Converts pixels to progress: a 100 px downward drag on a 2000 px
                                // box adds 0.05, and upward drags subtract. The clamp keeps
                                // progress between 0 and 1, and snapTo stops any running animateTo
                                // so the finger takes over.
                                progress.snapTo((progress.value + dragAmount / sheetHeightPx).coerceIn(0f, 1f))
                            }
                        },
                        onDragEnd = {
                            // Dismiss once dragged past the threshold, otherwise settle back open.
                            if (progress.value > dismissThreshold.value) {
                                // No animation is started on this branch, so progress stays where
                                // the drag left it.
                                onDismiss()
                            } else {
                                // animateTo suspends and onDragEnd is a plain callback, so it runs
                                // in the passed scope; a new drag's snapTo interrupts it.
                                scope.launch { progress.animateTo(0f) }
                            }
                        },
                    )
                }
        ) {
            Foreground(palette.label) {
                Column(content = content)
            }
        }
    }
}
