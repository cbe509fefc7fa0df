/*
 * Shows a drop-down menu card pinned to the top-right corner above a full-screen invisible scrim.
 * Tapping the scrim or pressing back calls onDismiss, and tapping a row passes that row's index to
 * onSelect. The caller owns and animates the progress Animatable; this code only reads its value
 * at draw time to fade and scale the card.
 */
package xyz.brinotro.ouimot.app.library

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.rowButton

/**
 * The index given to onSelect is the label's position in labels, so callers must map it back using
 * the same list order.
 */
@Composable
private fun BarMenuContent(
    enabled: Boolean,
    onDismiss: () -> Unit,
    topGap: Dp,
    edge: Dp,
    progress: Animatable<Float, *>,
    palette: Palette,
    labels: List<String>,
    onSelect: (Int) -> Unit,
) {
    // Back presses are intercepted only while enabled is true; otherwise they go to other
    // handlers.
    BackHandler(enabled, onDismiss)
    Box(Modifier.fillMaxSize()) {
        // Declared before the card so it sits underneath, meaning only taps that miss the card
        // reach this dismiss handler; indication is null, so no ripple shows.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        val shape = RoundedCornerShape(Corner.card + 4.dp)
        Column(
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = topGap, end = edge)
                .width(250.dp)
                .heightIn(max = 520.dp)
                .graphicsLayer {
                    // Alpha is clamped to 0..1, but the scale below uses the raw value, so
                    // progress above 1 still enlarges the card: 0 gives 0.6, 0.5 gives 0.8, 1
                    // gives 1.0 and 1.1 gives 1.04.
                    val p = progress.value.coerceIn(0f, 1f)
                    alpha = p
                    val s = 0.6f + 0.4f * progress.value
                    scaleX = s
                    scaleY = s
                    // The pivot is the top-right corner, so the card grows out from its TopEnd
                    // anchor instead of from its centre.
                    transformOrigin = TransformOrigin(1f, 0f)
                }
                .shadow(
                    24.dp,
                    shape,
                    ambientColor = Color.Black.copy(0.10f),
                    spotColor = Color.Black.copy(0.18f),
                )
                .background(palette.chrome, shape)
                // Swallows taps so they don't reach the dismissing scrim behind the card.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .verticalScroll(rememberScrollState())
                .padding(vertical = Space.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each row is at least 44dp tall, and the card scrolls once the rows exceed the 520dp
            // height cap.
            labels.forEachIndexed { index, label ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .rowButton { onSelect(index) }
                        .padding(horizontal = Space.page, vertical = 11.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Txt(label, IosTextStyle.body, palette.label, maxLines = 1)
                }
            }
        }
    }
}
