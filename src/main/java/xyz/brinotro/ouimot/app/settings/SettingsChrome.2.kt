package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.library.BarTitle
import xyz.brinotro.ouimot.app.library.PageTitle
import xyz.brinotro.ouimot.app.library.PushedBar
import xyz.brinotro.ouimot.app.library.barHeight
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.ProgressView
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.tabBarClearance

// 행들이 입력을 받을 수 있는지 — 작업 중인 페이지에서는 꺼진다.
private val LocalRowsEnabled = compositionLocalOf { true }

// 큰 글머리가 있을 때와 없을 때, 위쪽 띠 아래에 두는 여백.
private val LargeTitleTop = 8.dp
private val InlineTop = 2.dp

/**
 * 설정·상세 계열 페이지의 공통 껍질. 종이 바탕 위에 세로로 스크롤되는 목록을 얹고,
 * 스크롤 위치에 따라 위쪽 띠([PushedBar])를 드러낸다.
 *
 * - [largeTitle]이면 목록 맨 위에 페이지 제목을 큰 글머리([PageTitle])로 세운다.
 * - 큰 글머리가 스크롤로 일정 높이 이상 밀려 올라가면(또는 큰 글머리가 없으면) 위쪽 띠가
 *   제목([BarTitle])과 함께 나타난다.
 *
 * [working]이면 행들이 비활성화되고, 화면 전체가 입력을 막은 채 가운데에 진행 표시를 띄운다.
 */
@Composable
fun ListPage(
    /** 페이지 제목. 큰 글머리와 위쪽 띠에 함께 쓰인다. */
    title: String,
    /**
     * 페이지 제목을 목록 위에 큰 글머리로도 세운다. 끄면 목록이 곧바로 시작하고
     * 위쪽 띠가 처음부터 보인다.
     */
    largeTitle: Boolean = true,
    /**
     * 작업이 진행되는 동안 — 행이 비활성화되고, 화면 입력이 막히며 진행 표시가 뜬다.
     */
    working: Boolean = false,
    scroll: ScrollState = rememberScrollState(),
    /**
     * 페이지 **위**에 얹히는 층. 목록과 위쪽 띠, 진행 표시보다 나중에 그려진다.
     */
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    // The status-bar inset goes into the list's padding. The first row starts below the bar, but
    // the list can still scroll up under it.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // 위쪽 띠 — 큰 글머리가 없거나, 스크롤이 44dp를 넘겨 글머리가 밀려 올라갔을 때 보인다.
    val barShown by remember(largeTitle) {
        // derivedStateOf only signals a change when the result flips, not on every scroll pixel.
        // At density 2.0 the threshold is 88px; without a large title the bar is always shown.
        derivedStateOf { !largeTitle || scroll.value > with(density) { 44.dp.toPx() } }
    }
    Box(Modifier.fillMaxSize().paper(), contentAlignment = Alignment.TopStart) {
        // Only the list sees this value. The bar and the overlay keep their own input.
        CompositionLocalProvider(LocalRowsEnabled provides !working) {
            Column(
                Modifier.fillMaxSize().imePadding().verticalScroll(scroll).padding(
                    top = topInset + barHeight + if (largeTitle) LargeTitleTop else InlineTop,
                    bottom = bottomInset + tabBarClearance() + Space.xl,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This must come before content() so the title is the first item in the list.
                if (largeTitle) {
                    // 큰 글머리 — 목록 여백([listMargin])에 2dp를 더한 자리에서 시작한다.
                    PageTitle(title, start = listMargin() + 2.dp)
                }
                content()
            }
        }
        // The second argument is true as soon as the list has moved at all, well before the 44dp
        // threshold.
        PushedBar(barShown, scroll.value > 0) { BarTitle(title) }
        if (working) {
            // 작업 중에는 아래 층으로 가는 입력을 모두 삼킨다.
            val none = remember { MutableInteractionSource() }
            // Drawn after the list and the bar, so it covers both. A null indication means taps
            // leave no ripple, and the empty onClick still consumes them.
            Box(
                Modifier.fillMaxSize().clickable(none, null, onClick = {}),
                contentAlignment = Alignment.Center,
            ) {
                ProgressView(size = 28.dp)
            }
        }
        // Drawn last, so it sits above even the progress layer.
        overlay()
    }
}
