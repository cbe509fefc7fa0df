/*
 * Shows a bottom sheet that slides up over an Overlay and slides back down before it leaves
 * composition. The visible flag drives a LaunchedEffect, which animates a shared offset between 0
 * and 1. A separate shown flag keeps the sheet composed during the exit slide. The offset shifts
 * the sheet column down, and outside taps and the back button call onDismiss. The sheet never
 * hides itself; it closes only when the caller sets visible to false.
 */
package xyz.brinotro.ouimot.app.library

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Overlay
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Style

// ============================================================
//  Sheet (bottom sheet)
// ============================================================
@Composable
internal fun Sheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalPalette.current
    // 0f = fully open, 1f = fully hidden
    val offset = remember { Animatable(1f) }
    // Separate from visible so the sheet stays composed through the exit slide; without it the
    // slide-down would never be seen.
    var shown by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on visible, so a flip cancels the running animation and starts the opposite one from
    // the current offset, for example from 0.5 instead of jumping.
    LaunchedEffect(visible) {
        if (visible) {
            // Set before animating so the overlay is composed while it slides in.
            shown = true
            offset.animateTo(0f, xyz.brinotro.ouimot.app.ui.Style.Motion.spring(0.45, 0.0))
        } else if (shown) {
            // On a first composition with visible false, shown is still false, so nothing runs and
            // the offset stays at 1.
            offset.animateTo(1f, tween(260, easing = Style.Motion.easeIn))
            // Cleared only after the slide finishes; if visible turns true mid-slide, the effect
            // is cancelled and this line is not reached.
            shown = false
        }
    }
    // Lets the outside-tap lambda read visible at tap time, which is false during the exit slide.
    val visibleState = rememberUpdatedState(visible)
    // Back closes the open sheet instead of the screen under it.
    BackHandler(visible, onDismiss)

    if (!shown) return
    Overlay {
        val density = LocalDensity.current
        // The offset is scaled against a fixed 720dp, not the measured sheet height. At offset 1
        // the column moves 720 × 1.05 = 756dp down, and at 0.5 it moves 378dp.
        val heightPx = with(density) { 720.dp.toPx() }
        // A tap outside the sheet dismisses it; one during the exit slide does nothing.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(remember { MutableInteractionSource() }, null) { if (visibleState.value) onDismiss() },
        )
        // The offset is read inside the graphicsLayer block, so the slide moves only what is drawn
        // and leaves the layout unchanged.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp)
                .graphicsLayer { translationY = offset.value * heightPx * 1.05f },
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp))
                    .background(palette.surfaceAbove.copy(alpha = 0.92f))
                    .border(0.5.dp, palette.strokeStrong, RoundedCornerShape(28.dp))
                    // Taps on the sheet itself do not reach the outside-tap box below.
                    .pointerInput(Unit) { detectTapGestures() }
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp, top = 0.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
            ) {
                // A visual grab bar only; it has no drag handling.
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 10.dp)
                        .size(width = 38.dp, height = 4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(palette.strokeStrong),
                )
                Spacer(Modifier.height(4.dp))
                // Runs in this Column's scope, so the children get the same 12dp spacing as the
                // spacers around them.
                content()
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
