package xyz.brinotro.ouimot.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun IosSwitch(
    checked: Boolean,
    onChange: (Boolean) -> Unit = {},
) {
    val palette = LocalPalette.current
    val trackColor by animateColorAsState(
        targetValue = if (checked) palette.switchOn else palette.switchOff,
        label = "track",
    )
    // Track is 53 by 32 and the knob is 28, so the knob sits 2dp from the left when off and 3dp
    // from the right when on (53 − 22 − 28). It is centred vertically with 2dp above and below.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) 22.dp else 2.dp,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 600f),
        label = "knob",
    )
    Box(
        modifier = Modifier
            .width(53.dp)
            .height(32.dp)
            .clip(CircleShape)
            .background(trackColor)
            .clickable(
                onClick = { onChange(!checked) },
                role = Role.Switch,
            ),
    ) {
        Box(
            modifier = Modifier
                .offset(x = knobOffset, y = 2.dp)
                .size(28.dp)
                .shadow(
                    elevation = 3.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.15f),
                    spotColor = Color.Black.copy(alpha = 0.2f),
                )
                .background(Color.White, CircleShape),
        )
    }
}

@Composable
fun ProgressView(
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    color: Color = LocalPalette.current.secondary,
) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // Over 1000ms, step runs linearly from 0 to 8, so each of the eight spokes is the active one
    // for 125ms.
    val step by transition.animateFloat(
        initialValue = 0f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
        ),
        label = "step",
    )
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "正在载入" },
    ) {
        val activeIndex = step.toInt()
        val center = Offset(this.size.width / 2f, this.size.height / 2f)
        val radius = this.size.minDimension / 2f
        // Eight spokes; each one fades the further it lags behind the active spoke.
        repeat(8) { index ->
            val distance = (activeIndex - index + 8) % 8
            // Alpha goes from 1 on the active spoke down to 1 − 7/8 × 0.85 ≈ 0.26 on the spoke
            // furthest behind.
            val alpha = 1f - distance / 8f * 0.85f
            // Each spoke is drawn pointing straight up and then turned by 45° times its index
            // about the centre.
            rotate(degrees = index * 45f, pivot = center) {
                drawLine(
                    color = color.copy(alpha = color.alpha * alpha),
                    start = Offset(center.x, center.y - radius * 0.5f),
                    end = Offset(center.x, center.y - radius * 0.95f),
                    strokeWidth = radius * 0.2f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
