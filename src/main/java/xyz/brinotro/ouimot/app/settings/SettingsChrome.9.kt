package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt

// Segmented picker: one tab per option, with a sliding highlight behind the selected one.

@Composable
fun SegmentedPicker(
    options: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    val palette = LocalPalette.current
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(palette.fill, CircleShape)
            .padding(2.dp),
    ) {
        // maxWidth is measured inside the 2dp padding. With a 300dp track and 3 options each
        // segment is 100dp, and selecting index 2 puts the highlight at 200dp.
        val segmentWidth = maxWidth / options.size
        val offset by androidx.compose.animation.core.animateDpAsState(
            targetValue = segmentWidth * selected,
            animationSpec = Style.Motion.spring(0.3, 0.1),
            label = "segment",
        )
        // Box stacks children in order, so this highlight is drawn first and sits behind the
        // labels in the Row.
        Box(
            Modifier
                .offset(x = offset, y = 0.dp)
                .width(segmentWidth)
                .height(32.dp)
                .shadow(3.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.06f), spotColor = Color.Black.copy(alpha = 0.12f))
                .background(
                    if (palette.isDark) Color(0xFF636366) else Color.White,
                    CircleShape,
                ),
        )
        // Equal weights give every tab the same width as segmentWidth, so each tap target lines up
        // with the highlight.
        Row(Modifier.fillMaxSize()) {
            options.forEachIndexed { i, label ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(32.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Tab,
                            onClick = remember(onSelect, i) { { onSelect(i) } },
                        )
                        .semantics {
                            // this. is needed because the parameter selected shadows the semantics
                            // property.
                            this.selected = (i == selected)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Txt(
                        label,
                        IosTextStyle.subheadline,
                        palette.label,
                        if (i == selected) FontWeight.SemiBold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * When no provider is above, this reads as true.
 */
internal val LocalRowsEnabled = compositionLocalOf { true }
