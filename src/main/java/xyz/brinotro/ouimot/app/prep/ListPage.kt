package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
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
import xyz.brinotro.ouimot.app.library.BarHeight
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.tabBarClearance
import xyz.brinotro.ouimot.content.ExamMock

/**
 * Applied between every pair of items, including after the large title.
 */
val ListSpacing = 29.dp


/**
 * `ListPage` — the standard full-screen scaffold for the bar-less lists:
 * a paper canvas, a bar that reveals a collapsed title on scroll, and, when
 * [largeTitle] is set, the big glanceable [PageTitle] scrolling with the
 * column. Callers supply the body [content]; [largeTitle] and [firstHeader]
 * decide the body-top spacing.
 */
@Composable
fun ListPage(
    title: String,
    largeTitle: Boolean,
    firstHeader: Boolean = false,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Without a large title the bar always shows as scrolled; otherwise once the title has moved up past 44dp.
    val scrolled by remember(largeTitle) {
        // Reads only the boolean, so the bar recomposes when it flips rather than on every scroll
        // pixel.
        derivedStateOf {
            !largeTitle
                || state.firstVisibleItemIndex > 0
                || state.firstVisibleItemScrollOffset > with(density) { 44.dp.toPx() }
        }
    }

    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(
        modifier = Modifier.fillMaxSize().paper(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The list fills the Box and scrolls under the bar, so the top padding adds the status bar
        // and bar height. The extra top gap is 6dp with a large title, 11dp when a header comes
        // first, and 37dp otherwise.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(
                top = topPadding + BarHeight + (if (largeTitle) 6.dp else if (firstHeader) 11.dp else 37.dp),
                bottom = bottomPadding + tabBarClearance() + Space.xl,
            ),
            verticalArrangement = Arrangement.spacedBy(ListSpacing),
        ) {
            listPageContent(largeTitle, content, title, firstHeader, this)
        }
        // Declared after the list so it draws on top of it.
        PushedBar(
            scrolled,
            state.canScrollBackward,
            title = { BarTitle(title) },
        )
    }
}

// Puts the big title item ahead of the caller's content when the page has a large title.
private fun listPageContent(
    largeTitle: Boolean,
    builder: LazyListScope.() -> Unit,
    title: String,
    firstHeader: Boolean,
    scope: LazyListScope,
) {
    if (largeTitle) {
        // The "title" key must stay unique: LazyColumn rejects duplicate keys, so caller content
        // must not use it.
        scope.item(key = "title") {
            listPageTitle(title, firstHeader)
        }
    }
    // The caller's items come after the title, so the title is item 0 and any
    // firstVisibleItemIndex above 0 means it has scrolled out.
    builder(scope)
}

@Composable
private fun LazyItemScope.listPageTitle(
    title: String,
    firstHeader: Boolean,
) {
    PageTitle(
        title,
        modifier = Modifier.trimBottom(if (firstHeader) 10.dp else 20.5.dp),
        inset = listMargin() + 2.dp,
    )
}

private fun mockGridTap(onTap: (String) -> Unit, it: ExamMock) {
    onTap(it.id)
}
