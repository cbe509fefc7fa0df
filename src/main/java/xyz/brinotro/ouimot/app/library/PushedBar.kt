/*
 * Draws a top bar that stays fixed over scrolling content: an edge layer that fades in while the
 * page is scrolled, and above it a content layer holding a centered title and, for pushed screens,
 * a back button. Two animated alphas, one for the edge and one for the title, drive both layers
 * from the caller's flags. The edge is either a solid page-colored cover that ends in a fade, or a
 * soft gradient scrim sized from the status bar inset. The back button pops the navigator found in
 * composition.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style

/**
 * 置顶折边栏。
 *
 * 两档边缘，由 [scrolled] 渐入：
 *  - [ScrollEdge.hard]：实心 page 遮罩（含状态栏）+ 边缘渐隐，滚动内容**不透出**；
 *  - [ScrollEdge.soft]：渐变蒙板 —— 顶部 90% 不透明，到状态栏下 62dp 处渐隐为 0，
 *    滚动内容**透出变淡**。
 * 两档随 [scrolled] 淡入 0.2s；标题随 [titleShown] 渐显 0.2s。
 * 导航栈深度 > 0 时，左上角浮出返回键 [BarButton]。
 */
@Composable
fun PushedBar(
    titleShown: Boolean,
    scrolled: Boolean,
    modifier: Modifier = Modifier,
    edgeStyle: ScrollEdge = ScrollEdge.hard,
    title: @Composable () -> Unit = {},
) {
    val palette = LocalPalette.current
    val navigator = LocalNavigator.current
    // Keyed only on the navigator instance, so depth is read once per navigator; a depth change on
    // the same navigator does not recompute it.
    val hasBack = remember(navigator) { navigator.depth > 0 }
    val density = LocalDensity.current
    // Runs from 0 to 1 over 0.2s; at exactly 0 the edge layer is dropped from composition by the
    // check below.
    val edgeAlpha by animateFloatAsState(
        if (scrolled) 1f else 0f,
        tween(Style.Motion.millis(0.2)),
        label = "edge",
    )
    // Unlike the edge, this tween passes easeInOut explicitly.
    val titleAlpha by animateFloatAsState(
        if (titleShown) 1f else 0f,
        tween(Style.Motion.millis(0.2), easing = Style.Motion.easeInOut),
        label = "title",
    )
    // The hard edge uses matchParentSize, so it never sets the bar's height; that comes from the
    // content layer and, in soft mode, the scrim box.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        if (edgeAlpha > 0f) when (edgeStyle) {
            // 硬遮罩：状态栏与栏身为实心 page（不透出滚动内容）→ 余下渐隐。
            ScrollEdge.hard -> Column(Modifier.matchParentSize().alpha(edgeAlpha), Arrangement.Top, Alignment.Start) {
                // The solid part covers the status bar inset, then a fixed Space.xs + 44dp band;
                // the weighted gradient takes whatever height remains and gets none if nothing is
                // left.
                Box(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).background(palette.page))
                Box(Modifier.fillMaxWidth().height(Space.xs + 44.dp).background(palette.page))
                Box(
                    Modifier.fillMaxWidth().weight(1f).background(
                        Brush.verticalGradient(colorStops = arrayOf(
                            0f to palette.page,
                            1f to palette.page.copy(alpha = 0f),
                        )),
                    ),
                )
            }
            // 软蒙板：顶部 90% 不透明，分段渐隐到状态栏下 62dp，
            // 滚动内容始终透出。颜色用纯 page。
            ScrollEdge.soft -> with(density) {
                // Inset in pixels, so every stop below is in pixels too.
                val status = WindowInsets.statusBars.getTop(this).toFloat()
                // Example: an inset of 48px at density 2 gives stops at 0, 84, 124 and 172px with
                // alphas 0.90, 0.70, 0.35 and 0.
                val stops = listOf(
                    0f to .90f, 18.dp.toPx() + status to .70f,
                    38.dp.toPx() + status to .35f, status + 62.dp.toPx() to 0f,
                )
                // The height is the last stop converted back to dp (inset + 62dp); each y is
                // divided by that stop, so 84px of 172 becomes 0.488.
                Box(
                    Modifier.fillMaxWidth().height(stops.last().first.toDp())
                        .alpha(edgeAlpha).background(
                            Brush.verticalGradient(
                                colorStops = stops.map { (y, a) ->
                                    y / stops.last().first to palette.page.copy(alpha = a)
                                }.toTypedArray(),
                            ),
                        ),
                )
            }
        }
        // 内容层：让出状态栏，高 Space.xs + BarHeight。
        Box(
            Modifier.fillMaxWidth().statusBarsPadding().height(Space.xs + BarHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // 标题居中，两侧让出返回键的位置。
            Box(
                Modifier.fillMaxWidth().height(BarHeight)
                    .padding(horizontal = 56.dp + listMargin()),
                contentAlignment = Alignment.Center,
            ) {
                // Alpha only hides the title; it still takes layout space while invisible.
                Box(modifier = Modifier.alpha(titleAlpha)) { title() }
            }
            // The back button sits at listMargin, Space.xs; the title's 56dp + listMargin padding
            // on both sides keeps it centered and clear of the button.
            if (hasBack) {
                // 被推入（栈深度 > 0）时浮出返回键。
                BarButton("arrow_back_ios_new", "返回", Modifier.padding(start = listMargin(), top = Space.xs)) { navigator.pop() }
            }
        }
    }
}
