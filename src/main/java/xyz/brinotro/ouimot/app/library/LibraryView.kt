/*
 * Renders the word library: packs are loaded off the main thread, grouped into shelves by
 * `PackShelf.of`, and shown as horizontally scrolling card rows inside one vertical list. A
 * non-blank query swaps that list for word search results. Each result is stored together with the
 * query it was computed for, so the "no results" message waits until the lookup for the current
 * text has finished. One `CollapsingTitle` is shared by the header modifier, the browse list's
 * nested scroll and the category menu. `PackShelfView` shows a single shelf as a grid, with a
 * pushed bar that switches state once the grid scrolls past 44dp.
 */
package xyz.brinotro.ouimot.app.library

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.ui.Elevation
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.Symbol
import xyz.brinotro.ouimot.app.ui.WordPicture
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.pressable
import xyz.brinotro.ouimot.app.ui.tabBarClearance
import xyz.brinotro.ouimot.app.ui.windowWidth
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.Pack
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.trimmingWhitespaces

@Composable
fun LibraryView(switcher: (@Composable () -> Unit)? = null) {
    // Without services the screen composes nothing at all, including the search field and the
    // category menu.
    val services = LocalApp.current.services ?: return
    val navigator = LocalNavigator.current
    val packs = remember { mutableStateOf<List<Pack>>(emptyList()) }
    val query = rememberSaveable { mutableStateOf("") }
    val searching = rememberSaveable { mutableStateOf(false) }
    // The first element is the query string that produced the word list; it starts as an empty
    // string with no words.
    val result = remember { mutableStateOf<Pair<String, List<Word>>>("" to emptyList()) }
    val showingCategoryMenu = remember { mutableStateOf(false) }
    // Shelves are regrouped only when a new packs list is assigned, not on every recomposition.
    val shelves = remember(packs.value) { PackShelf.of(packs.value) }
    val listState = rememberLazyListState()
    // The starting collapsed state comes from the list position at first composition, which can be
    // non-zero when a saved scroll position is restored; `remember` never re-evaluates it
    // afterwards.
    val collapsingTitle = remember { CollapsingTitle(listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Reloads packs only when the services object changes.
    LaunchedEffect(services) {
        packs.value = withContext(Dispatchers.IO) { loadPacks(services) }
    }
    // A query change cancels the previous lookup before starting a new one. A cancelled
    // `withContext` never returns, so a stale word list cannot overwrite the newer one.
    LaunchedEffect(query.value) {
        val search = query.value
        result.value = search to withContext(Dispatchers.IO) { loadWords(services, search) }
    }

    // Only this trimmed copy decides which body is shown; the lookup itself receives the raw
    // query. For example, "  " still shows the browse list.
    val trimmed = query.value.trimmingWhitespaces()

    // Search counts as shown only on the root page, so Back on a pushed page still reaches the
    // navigator.
    val searchShown = searching.value && navigator.depth == 0
    // Shared by Back and by the field losing its active state: clears both search flags, then
    // drops focus and the keyboard.
    fun endSearch() {
        query.value = ""
        searching.value = false
        focusManager.clearFocus()
        keyboard?.hide()
    }
    BackHandler(searchShown) { endSearch() }

    Column(Modifier.fillMaxSize().paper().statusBarsPadding()) {
        // The header collapses while searching, so the field slides up into its place.
        AnimatedVisibility(
            !searching.value,
            enter = expandVertically(
                tween(Style.Motion.millis(0.2))
            ) + fadeIn(),
            exit = shrinkVertically(
                tween(Style.Motion.millis(0.2))
            ) + fadeOut(tween(120)),
        ) {
            Column {
                Box(
                    Modifier.fillMaxWidth().height(BarHeight).padding(horizontal = Space.page),
                    contentAlignment = Alignment.Center,
                ) {
                    switcher?.invoke()
                    // The optional switcher stays centred in the bar, and the category button is
                    // pinned to the trailing edge.
                    BarButton(
                        symbol = "format_list_bulleted",
                        description = "分类",
                        modifier = Modifier.align(Alignment.CenterEnd),
                        onClick = { showingCategoryMenu.value = true },
                    )
                }
                // The subtitle is hidden until packs load and whenever a switcher is present. With
                // 3 shelves and 12 packs it reads "3 类 · 12 个词包".
                PageTitle(
                    "词库",
                    subtitle = if (packs.value.isEmpty() || switcher != null) null else
                        shelves.size.toString() + " 类 · " + packs.value.size.toString() + " 个词包",
                    modifier = Modifier.collapsing(collapsingTitle).padding(
                        top = 6.dp,
                        bottom = Space.xs,
                    ),
                )
            }
        }
        // Grows from 0 to `Space.xs` while searching, giving the field a little top gap once the
        // header is gone.
        Spacer(Modifier.height(animateDpAsState(
            if (searching.value) Space.xs else 0.dp,
            tween(Style.Motion.millis(0.2)),
            label = "field top",
        ).value))
        SearchField(
            query = query.value,
            onQuery = { query.value = it },
            active = searching.value,
            onActive = { active ->
                if (active) {
                    searching.value = true
                } else {
                    endSearch()
                }
            },
            prompt = "搜法语或中文",
            focusRequester = focus,
            onSubmit = { keyboard?.hide() },
        )
        // Branch order: blank query → browse; any words → results; an empty list computed for
        // exactly this query → no results; otherwise nothing. Words from the previous query stay
        // visible until the new lookup lands.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (trimmed.isEmpty()) {
                Browse(
                    shelves = shelves,
                    state = listState,
                    collapsingTitle = collapsingTitle,
                )
            } else if (result.value.second.isNotEmpty()) {
                SearchResults(result.value.second)
            } else if (result.value.first == query.value) {
                NoResults(query.value)
            }
        }
    }

    // 分类菜单：选中后收起标题并滚到对应分类。
    BarMenu(
        showingCategoryMenu.value,
        { showingCategoryMenu.value = false },
        shelves.map { shelf -> shelf.title },
        { i ->
            showingCategoryMenu.value = false
            // The menu index is used directly as a list item index; `Browse` emits one item per
            // shelf in the same order as `shelves.map`, so the two line up.
            collapsingTitle.collapse()
            scope.launch { listState.animateScrollToItem(i) }
        },
    )
}

@Composable
private fun Browse(
    shelves: List<PackShelf>,
    state: LazyListState,
    collapsingTitle: CollapsingTitle,
) {
    // The bottom padding clears the navigation bar and the tab bar, plus an extra `Space.xl`.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The nested-scroll connection hands this list's scroll events to the shared
    // `CollapsingTitle`.
    LazyColumn(
        Modifier.fillMaxSize().nestedScroll(collapsingTitle.connection),
        state = state,
        contentPadding = PaddingValues(top = Space.l, bottom = bottomInset + tabBarClearance() + Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.xl),
    ) {
        // Keying by `shelf.key` keeps each row's item state attached to its shelf when the list
        // changes.
        items(shelves, key = { shelf -> shelf.key }) { shelf ->
            ShelfRow(shelf)
        }
    }
}

@Composable
fun ShelfRow(shelf: PackShelf) {
    val p = LocalPalette.current
    val navigator = LocalNavigator.current
    // All cards in a row share one width computed from the window, so each row snaps in identical
    // steps.
    val cardWidth = cardWidth()
    val rowState = rememberLazyListState()
    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // 整行可点进分类页。
        Row(
            Modifier.fillMaxWidth()
                .pressable(onClick = {
                    navigator.pushOnce(PackShelfRoute(shelf.key))
                })
                .padding(horizontal = Space.page),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(shelf.title, IosTextStyle.title3, p.label, FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.width(Space.xxs))
            // 固定 16×20dp 的框，箭头用 unbounded 包裹不受框限制。
            Box(Modifier.size(16.dp, 20.dp), contentAlignment = Alignment.Center) {
                Symbol(
                    "chevron_right",
                    24.sp,
                    p.tertiary,
                    false,
                    Modifier.wrapContentSize(unbounded = true),
                    FontWeight.Bold,
                )
            }
            // The weighted spacer pushes the pack count to the trailing edge.
            Spacer(Modifier.weight(1f).width(Space.s))
            Txt(shelf.packs.size.toString() + " 包", IosTextStyle.subheadline, p.secondary, maxLines = 1)
        }
        LazyRow(
            state = rowState,
            contentPadding = PaddingValues(horizontal = Space.page),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            flingBehavior = rememberSnapFlingBehavior(rowState, SnapPosition.Start),
        ) {
            items(shelf.packs, key = { pack -> pack.slug }) { pack ->
                PackCard(
                    pack,
                    Modifier.width(cardWidth)
                        .pressable(onClick = { navigator.pushOnce(PackRoute(pack.slug)) }),
                )
            }
        }
    }
}

/**
 * 卡宽：可用宽度分成 cols 栏（大字号时 5 栏、默认 9 栏），每张卡占 span 栏。
 */
@Composable
private fun cardWidth(): Dp {
    val density = LocalDensity.current
    // A font scale of at least 1.6 switches to 5 columns; the span stays 4 in both cases.
    val (cols, span) = if (density.fontScale >= 1.6f) 5 to 4 else 9 to 4
    val available = windowWidth() - Space.page * 2 - Space.s * (cols - 1)
    // Worked example, assuming a 390dp window, a 16dp page margin and an 8dp gap: available = 390
    // − 32 − 64 = 294; 294 / 9 × 4 + 24 ≈ 154.7dp per card.
    return available / cols * span + Space.s * (span - 1)
}

@Composable
fun PackCard(pack: Pack, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // Merging descendants makes accessibility services read the art and both texts as one element.
    Column(
        modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        PackArt(pack, Modifier.padding(bottom = Space.xs), Elevation.raised)
        Txt(pack.title, IosTextStyle.subheadline, p.label, FontWeight.SemiBold, maxLines = 1)
        Txt(pack.wordCount.toString() + " 个词", IosTextStyle.caption, p.secondary, maxLines = 1)
    }
}

/** 词包配图，外加一圈与配图同圆角的细描边。 */
@Composable
fun PackArt(pack: Pack, modifier: Modifier = Modifier, elevation: Elevation? = null) {
    val p = LocalPalette.current
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The corner radius is derived from the measured width, and the border overlay below
        // reuses it so both outlines coincide.
        val corner = Style.pictureCorner(maxWidth)
        WordPicture(
            file = pack.cover,
            description = pack.coverAltZh,
            shape = 1.6f,
            corner = corner,
            elevation = elevation,
        )
        // The overlay matches the picture's bounds and draws the label colour at 6% alpha.
        Box(Modifier.matchParentSize().border(1.dp, p.label.copy(0.06f), RoundedCornerShape(corner)))
    }
}

@Composable
private fun SearchResults(results: List<Word>) {
    val p = LocalPalette.current
    val navigator = LocalNavigator.current
    val services = LocalApp.current.services
    val margin = listMargin()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // 列表开始滚动时收起键盘。
    val listState = rememberLazyListState()
    // Reading this flag during composition relaunches the effect each time scrolling starts or
    // stops; the keyboard is hidden only when a scroll has begun.
    val moving = listState.isScrollInProgress
    LaunchedEffect(moving) {
        if (listState.isScrollInProgress) keyboard?.hide()
    }
    LazyColumn(
        Modifier.fillMaxSize().imePadding(),
        state = listState,
        contentPadding = PaddingValues(
            top = Space.xs,
            bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                + tabBarClearance(),
        ),
    ) {
        // Keyed by word id, so each row's loaded picture stays with its word when results change.
        items(results, key = { word -> word.id }) { word ->
            Row(
                Modifier.fillMaxWidth()
                    .pressable(onClick = {
                        navigator.push(WordRoute(word.id))
                        keyboard?.hide()
                        focusManager.clearFocus()
                    })
                    .padding(horizontal = Space.page)
                    .padding(top = Space.xxs, bottom = Space.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each row loads its own illustration on the IO dispatcher, keyed by word id. The
                // value is null until loaded, and any failure is turned into null by
                // `runCatching`.
                val picture by produceState<MediaFile?>(null, word.id) {
                    value = withContext(Dispatchers.IO) { runCatching { services?.content?.illustration(word)?.file }.getOrNull() }
                }
                // `displayFr` is passed as the placeholder for rows whose picture is still null.
                WordPicture(picture, word.zh, Modifier.width(58.dp), shape = 1f, corner = Space.s, placeholder = word.displayFr)
                Spacer(Modifier.width(margin))
                Column(Modifier.weight(1f)) {
                    Txt(word.displayFr, IosTextStyle.headline, p.label, FontWeight.Bold)
                    Txt(word.zh, IosTextStyle.subheadline, p.secondary, maxLines = 1)
                }
            }
        }
    }
}

/** 搜索没有结果时的提示。 */
@Composable
private fun NoResults(query: String) {
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxSize().imePadding().padding(horizontal = Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.xs, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Symbol("search", 52.sp, p.secondary, false, weight = FontWeight.Normal)
        Spacer(Modifier.height(Space.xxs))
        Txt(
            "没有“" + query.trim() + "”的结果",
            IosTextStyle.title2,
            p.label, FontWeight.Bold,
            align = TextAlign.Center,
        )
        Txt(
            "请检查拼写或尝试新的搜索。",
            IosTextStyle.callout,
            p.secondary,
            align = TextAlign.Center,
        )
    }
}

/**
 * 一类词包的完整列表——词库节标题箭头的目的地。
 * 两列网格，大字号时退为一列；标题占满整行。
 */
@Composable
internal fun PackShelfView(category: String) {
    // As in `LibraryView`, nothing is composed when services are missing.
    val services = LocalApp.current.services ?: return
    val navigator = LocalNavigator.current
    val shelf = remember { mutableStateOf<PackShelf?>(null) }
    // The shelf stays null until `findShelf` returns. Until then the grid is not drawn, but the
    // bar is, with an empty title.
    LaunchedEffect(category) {
        shelf.value = withContext(Dispatchers.IO) { findShelf(services, category) }
    }
    // 网格滚离顶部 44dp 后切换顶栏状态。
    val grid = rememberLazyGridState()
    val density = LocalDensity.current
    // `derivedStateOf` limits recomposition to the moments this boolean flips. The key-less
    // `remember` captures the density from the first composition.
    val top by remember {
        derivedStateOf {
            grid.firstVisibleItemIndex > 0
                || grid.firstVisibleItemScrollOffset > with(density) { 44.dp.toPx() }
        }
    }
    Box(Modifier.fillMaxSize().paper()) {
        shelf.value?.let { shelf ->
            val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
            val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // Uses the same 1.6 font-scale threshold as `cardWidth`, dropping to one column.
            val columns = if (LocalDensity.current.fontScale >= 1.6f) 1 else 2
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                state = grid,
                // 顶部让出状态栏与顶栏。
                contentPadding = PaddingValues(
                    start = Space.page, top = statusTop + BarHeight + 6.dp,
                    end = Space.page,
                    bottom = navigationBottom + tabBarClearance() + Space.xl,
                ),
                verticalArrangement = Arrangement.spacedBy(Space.l),
                horizontalArrangement = Arrangement.spacedBy(Space.m),
            ) {
                // `maxLineSpan` makes the title occupy a full line whether the grid has one column
                // or two.
                item(key = "title", span = { GridItemSpan(maxLineSpan) }) {
                    PageTitle(
                        shelf.title,
                        subtitle = "" + shelf.packs.size + " 个词包 · " + shelf.wordCount + " 个词",
                    )
                }
                items(shelf.packs, key = { pack -> pack.slug }) { pack ->
                    PackCard(pack, Modifier.pressable(
                        onClick = { navigator.pushOnce(PackRoute(pack.slug)) },
                    ))
                }
            }
        }
        // The bar is drawn last inside the Box, so it sits above the grid. It is given the 44dp
        // threshold flag and whether the grid can scroll back.
        PushedBar(top, grid.canScrollBackward, title = { BarTitle(shelf.value?.title ?: "") })
    }
}
