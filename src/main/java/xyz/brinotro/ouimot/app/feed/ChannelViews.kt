/*
 * Builds the channel screens: a channel page with a header and a three-column grid of its posts
 * that opens a full-screen vertical pager, a directory of all channels grouped by tag, and the row
 * used in that directory. ChannelView loads posts once per channel id off the main thread and
 * passes the same list to ChannelFeedView when the cover opens. The pager reports each settled
 * page to the model through ChannelFeedCollector and calls ChannelFeedDispose when it leaves
 * composition. The directory reads live and upcoming channels from the model once per model
 * instance, and follow and notify changes go back through the model's toggle calls.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.BarTextButton
import xyz.brinotro.ouimot.app.library.BarTitle
import xyz.brinotro.ouimot.app.library.PushedBar
import xyz.brinotro.ouimot.app.library.BarHeight as barHeight
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.SecondaryButton
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.app.ui.tabBarClearance
import xyz.brinotro.ouimot.content.FeedChannel
import xyz.brinotro.ouimot.content.FeedPost

@Composable internal fun ChannelView(model: FeedModel, channel: FeedChannel) {
    val app = localApp.current; val palette = localPalette.current
    val posts = remember { mutableStateOf<List<FeedPost>>(emptyList()) }
    // selectedPost 控制全屏显隐；channelPost 保存全屏起始帖子
    val selectedPost = remember { mutableStateOf<FeedPost?>(null) }
    val channelPost = remember { mutableStateOf<FeedPost?>(null) }
    // Keyed on channel.id, so showing a different channel cancels the running load and starts a
    // new one. With no services the effect returns early, the list stays empty and only the header
    // renders.
    LaunchedEffect(channel.id) {
        val services = app.services ?: return@LaunchedEffect
        // The loader runs on Dispatchers.IO, and its result is assigned after withContext returns
        // to the effect's own context. That assignment recomposes the grid.
        posts.value = withContext(Dispatchers.IO) {
            ChannelPostsLoader(services, channel)(this)
        }
    }
    val gridState = rememberLazyGridState()
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(modifier = Modifier.fillMaxSize().paper(), contentAlignment = Alignment.TopStart) {
        // The top padding stacks the status-bar inset, the bar height, Space.m and 6 dp, so the
        // header starts below the overlaid PushedBar. The bottom padding clears the navigation bar
        // and the tab bar.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(
                start = Space.page,
                top = statusTop + barHeight + Space.m + 6.dp,
                end = Space.page,
                bottom = navBottom + tabBarClearance() + Space.page
            ),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // Spanning maxLineSpan makes the header take all three columns, so posts begin on the
            // next row.
            item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = Space.l - 3.dp),
                    verticalArrangement = Arrangement.spacedBy(Space.l)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.m),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        FeedAvatar(channel.avatar, size = 72.dp)
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(Space.xs)
                        ) {
                            Txt(channel.name, IosTextStyle.title2, palette.label, weight = FontWeight.Bold)
                            Txt("${channel.tag} · ${channel.region}", IosTextStyle.subheadline, palette.secondary)
                        }
                    }
                    Txt(channel.hook, IosTextStyle.body, palette.label)
                    // The button is chosen from isFollowing at each recomposition. Both branches
                    // call the same toggle.
                    if (model.isFollowing(channel))
                        SecondaryButton("已关注") { model.toggleFollow(channel) }
                    else
                        PrimaryButton("关注") { model.toggleFollow(channel) }
                }
            }
            // Post ids are the item keys, and LazyVerticalGrid needs them to be unique. The index
            // passed to ChannelViewItem comes from indexOf, which returns the first equal element.
            items(posts.value, key = { it.id }) { post ->
                ChannelViewItem(posts.value, selectedPost, channelPost)(this, posts.value.indexOf(post))
            }
        }
        // The bar is drawn over the grid and receives canScrollBackward, which turns true once
        // content has scrolled past the start of the list.
        PushedBar(true, gridState.canScrollBackward) {
            BarTitle(channel.name)
        }
    }
    // The cover shows while selectedPost is set and closes by clearing it. Closing never clears
    // channelPost, so its content lambda still has a start post after the cover hides.
    FeedCover(selectedPost.value != null, { selectedPost.value = null }, Color.Black, true) {
        channelPost.value?.let { post ->
            ChannelFeedView(model, posts.value, post) { selectedPost.value = null }
        }
    }
}

// MARK: - 频道全屏上下翻
@Composable private fun ChannelFeedView(model: FeedModel, list: List<FeedPost>, post: FeedPost, onClose: () -> Unit) {
    val wordKey = remember { mutableStateOf<String?>(null) }
    // indexOfFirst returns -1 when the post is not in the list, and coercing that to 0 opens the
    // first page instead. Example: an absent id gives -1, so index0 is 0.
    val index0 = list.indexOfFirst { it.id == post.id }.coerceAtLeast(0)
    val state = rememberPagerState(initialPage = index0) { list.size }
    LaunchedEffect(state) {
        // snapshotFlow emits the settled page only when it changes, so the collector gets index0
        // first and then one value per completed swipe.
        snapshotFlow { state.settledPage }.collect(ChannelFeedCollector(model, list))
    }
    // Keyed on Unit, the effect is set up once on entry, and the ChannelFeedDispose result runs
    // when this view leaves composition.
    DisposableEffect(Unit) { ChannelFeedDispose(model) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // One page on each side stays composed. Keying pages by post id keeps each page's state
        // with its post.
        VerticalPager(state = state, modifier = Modifier.fillMaxSize(), beyondViewportPageCount = 1,
            key = { list[it].id }) { i ->
            val current = list[i]
            // Tapping the channel inside the channel's own pager only closes the pager. Tapping a
            // word stores its key, which opens WordSheet.
            FeedPostView(model, current, onWord = { wordKey.value = it }, onChannel = { onClose() })
        }
        Box(Modifier.statusBarsPadding().padding(start = Space.page).height(barHeight).width(44.dp),
            contentAlignment = Alignment.Center) {
            val interactionSource = remember { MutableInteractionSource() }
            // The hit area is 44 dp and has no ripple. Its semantics present it to screen readers
            // as a button with the close text.
            Box(Modifier.size(44.dp).clickable(interactionSource = interactionSource, indication = null, onClick = onClose).semantics {
                contentDescription = "关闭"
                role = Role.Button
            }, contentAlignment = Alignment.Center) {
                SfSymbol("xmark", symbolSize(IosTextStyle.title3), Color.White,
                    weight = FontWeight.SemiBold)
            }
        }
    }
    // WordSheet is placed after the Box so it draws above the pager. Clearing wordKey is its
    // dismiss action.
    WordSheet(wordKey.value, { wordKey.value = null })
}
/**
 * Black in dark mode, otherwise a fixed light grey. The directory uses it for both the page and
 * the fading header so the two match.
 */
@Composable fun groupedBackground(): Color = if (localPalette.current.isDark) Color.Black else Color(0xFFF2F2F7)

// MARK: - 全部频道
@Composable fun ChannelDirectoryView(model: FeedModel, onClose: () -> Unit, open: (FeedChannel) -> Unit) {
    val palette = localPalette.current
    // Groups live channels by tag, sorts each group by id and then sorts the groups by tag.
    // Example: tags B and A, with A holding ids 3 and 1, give [A: 1, 3] then [B: …]. Because it is
    // keyed on model alone, it is computed once per model instance.
    val grouped = remember(model) { model.liveChannels.groupBy { it.tag }.map { it.key to it.value.sortedBy { c -> c.id } }.sortedBy { it.first } }
    val coming = remember(model) { model.comingChannels }
    val listState = rememberLazyListState()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // This is the height of the floating title row: Space.m above, a 44 dp row, then Space.s. The
    // list adds 5 dp more so the first group starts below it.
    val headerHeight = Space.m + 44.dp + Space.s

    Box(Modifier.fillMaxSize().background(groupedBackground())) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = headerHeight + 5.dp, bottom = navBottom + Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.l + Space.xs)
        ) {
            // Tags are unique after groupBy, which makes them valid item keys.
            items(grouped, key = { it.first }) { entry ->
                val tag = entry.first
                val group = entry.second
                Column {
                    Txt(tag, IosTextStyle.footnote, palette.secondary)
                    group.forEach { c ->
                        ChannelRow(c, model.isFollowing(c)) { open(c) }
                    }
                }
            }
            // Channels not yet live can't be opened; a tap asks to be told when they are.
            if (coming.isNotEmpty()) item(key = "即将上线") {
                Column {
                    Txt("即将上线", IosTextStyle.footnote, palette.secondary)
                    coming.forEach { c ->
                        val notifies = remember { mutableStateOf(model.notifies(c)) }
                        ChannelRow(c, notifies.value, "上线时提醒") { notifies.value = model.toggleNotify(c) }
                    }
                }
            }
        }
        // While the list is at the top the gradient is fully transparent. Once it scrolls, the
        // gradient becomes opaque so content fades out under the title.
        val scrolled = listState.canScrollBackward
        // The gradient is solid down to 62% of its height and then fades to transparent. It covers
        // the title row plus Space.l.
        Box(
            Modifier.fillMaxWidth().height(headerHeight + Space.l).alpha(if (scrolled) 1f else 0f).background(Brush.verticalGradient(0f to groupedBackground(), 0.62f to groupedBackground(), 1f to groupedBackground().copy(alpha = 0f)))
        )
        // Drawn last, so the title and close button stay above both the list and the gradient.
        Box(Modifier.fillMaxWidth().padding(top = Space.m).height(44.dp), contentAlignment = Alignment.Center) {
            Txt("全部频道", IosTextStyle.headline, palette.label, align = TextAlign.Center, maxLines = 1)
            BarTextButton("关闭", Modifier.align(Alignment.CenterStart).padding(start = listMargin())) { onClose() }
        }
    }
}

/**
 * The whole row is one click target through rowButton. label is the spoken description of the
 * checkmark; it defaults to the followed text, and the upcoming section passes the reminder text
 * instead.
 */
@Composable internal fun ChannelRow(channel: FeedChannel, following: Boolean, label: String = "已关注", onClick: () -> Unit) {
    val palette = localPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().rowButton(onClick = onClick).padding(horizontal = Space.m, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.m),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FeedAvatar(channel.avatar, size = 44.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(channel.name, IosTextStyle.body, palette.label, weight = FontWeight.SemiBold)
            Txt(channel.hook, IosTextStyle.footnote, palette.secondary, maxLines = 2)
        }
        if (following)
            // The checkmark only appears for followed channels (or, not yet live, asked-for ones). Its description lets screen
            // readers announce the state.
            Box(modifier = Modifier.semantics { contentDescription = label }) {
                SfSymbol("checkmark.circle.fill", symbolSize(IosTextStyle.body), palette.accent)
            }
    }
}
