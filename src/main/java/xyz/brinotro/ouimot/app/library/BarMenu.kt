package xyz.brinotro.ouimot.app.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Overlay
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.app.ui.tabBarClearance

@Composable
fun BarMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<String>,
    onChoose: (Int) -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current

    // Two separate timelines: `alive` keeps the layer composed long enough to play
    // the collapse back out; `open` is the animatable 0..1 progress that drives both
    // the scale and the alpha.
    var alive by remember { mutableStateOf(false) }
    val open = remember { Animatable(0f) }
    val reduce = reduceMotion()

    // Keyed on expanded, so a flip mid-animation cancels the running animateTo and the new run
    // starts from the current progress, not from an end.
    androidx.compose.runtime.LaunchedEffect(expanded) {
        if (expanded) {
            alive = true
            open.animateTo(1f, Style.Motion.or(Style.Motion.spring(0.35, 0.12), reduce))
        } else if (alive) {
            open.animateTo(0f, tween(Style.Motion.millis(0.2)))
            // Reached only if the collapse finishes; if expanded turns true first, this coroutine
            // is cancelled before here and alive stays true, so the layer never drops out in
            // between.
            alive = false
        }
    }
    // Stays composed while collapsing: expanded is already false, but alive holds until progress
    // reaches 0.
    if (!alive && !expanded) return

    // Pin the menu to the bar, just below the status bar. The list it scrolls ends above the tab bar.
    val listBottom = with(density) {
        LocalWindowInfo.current.containerSize.height.toDp() - WindowInsets.navigationBars.getBottom(this).toDp()
    } - tabBarClearance()
    val statusTopInset = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val menuTop = statusTopInset + Space.xs

    Overlay {
        val scaleY = open.value
        val alphaV = open.value
        // Cap the menu height at the gap between the bar and the bottom of the list.
        val budget = listBottom - menuTop - Space.xs
        // The scrim comes first so the menu, drawn above it, gets taps on its items; a tap
        // anywhere else lands on the scrim.
        Box(Modifier.fillMaxSize()) {
            // Dismiss-on-tap-outside scrim (transparent — no dim, just a tap target).
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = MutableInteractionSource(),
                        indication = null,
                        onClick = onDismiss,
                    ),
            )
            Column(
                Modifier
                    .padding(top = menuTop, end = Space.s)
                    .align(Alignment.TopEnd)
                    .widthIn(min = 180.dp, max = 260.dp)
                    .alpha(alphaV)
                    .graphicsLayer { scaleX = scaleY; this.scaleY = scaleY; transformOrigin = TransformOrigin(1f, 0f) }
                    .glass(palette = palette, corner = 12.dp),
            ) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // The height a single item needs.
                    val floor = Menu.ITEM_MIN_HEIGHT + Menu.ITEM_VERTICAL_PADDING * 2 + 1.dp
                    // With a 48dp item minimum and 8dp padding, floor is 48 + 16 + 1 = 65dp.
                    val cap = reserveMenuHeight(budget, maxHeight - 2.dp, floor)
                    LazyColumn(
                        modifier = Modifier
                            .heightIn(max = cap)
                            .padding(vertical = Space.xs),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // onChoose gets the position in items, not the label; closing after a
                        // choice is left to the caller through expanded.
                        itemsIndexed(items) { i, label ->
                            // The label is the item's text, so it takes the item's content color.
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = { onChoose(i) },
                                modifier = Modifier.heightIn(min = Menu.ITEM_MIN_HEIGHT),
                                contentPadding = PaddingValues(horizontal = Space.m, vertical = Menu.ITEM_VERTICAL_PADDING),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The menu's height cap: the budget, no more than the room left and no less than one item. */
private fun reserveMenuHeight(budget: Dp, room: Dp, floor: Dp): Dp = maxOf(floor, minOf(budget, room))

/** Menu item metrics. */
private object Menu {
    val ITEM_MIN_HEIGHT = 48.dp
    val ITEM_VERTICAL_PADDING = 8.dp
}

/** The menu card: a soft shadow under the chrome fill, clipped to the corner. */
private fun Modifier.glass(palette: Palette, corner: Dp): Modifier {
    val shape = RoundedCornerShape(corner)
    return shadow(24.dp, shape, ambientColor = Color.Black.copy(0.10f), spotColor = Color.Black.copy(0.18f))
        .background(palette.chrome, shape)
        .clip(shape)
}
