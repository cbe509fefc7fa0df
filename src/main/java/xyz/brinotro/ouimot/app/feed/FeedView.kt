/*
 * Builds the full-screen vertical feed in Compose. FeedView gets a FeedModel for the current
 * services and feed epoch. It resumes or pauses that model as the screen gains or loses the
 * foreground, and refreshes its learning data when the app revision moves. FeedView hosts the
 * pager, the top bar, the word sheet and the channel directory sheet. FeedPager turns the model's
 * queue into pages, reports each settled page to FeedPageCollector, and scrolls to model.current
 * when that changes. Each page is a FeedPostView, and pictures come through rememberPicture. Sheet
 * and heart flags travel as MutableState holders so that helpers outside the composables can flip
 * them.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.ProgressView
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.FeedChannel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.library.BarHeight as barHeight
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.symbolSize
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.content.FeedPost
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.AppModel
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.anchor
import xyz.brinotro.ouimot.app.ui.rememberAnchor
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.SensoryFeedback
import xyz.brinotro.ouimot.app.ui.SymbolGlyph
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import xyz.brinotro.ouimot.app.ui.LocalMedia
import xyz.brinotro.ouimot.app.ui.Pictures
import xyz.brinotro.ouimot.content.MediaFile
import androidx.compose.foundation.border

// The top-level feed screen. It reads the app model, starts and stops the feed,
// and lays out the pager, sheets and top bar.
@Composable
fun FeedView(switcher: @Composable () -> Unit) {
    // The app model comes from the composition local.
    val model = LocalApp.current
    // With no services, the function returns before emitting anything, so not even the black
    // background or the top bar appears.
    val services = model.services ?: return
    val context = LocalContext.current
    val navigator = LocalNavigator.current
    val feedEpoch = model.feedEpoch
    // Re-runs prepare whenever services or the epoch change. current is read on every composition,
    // so the screen shows the spinner for as long as it returns null.
    LaunchedEffect(services, feedEpoch) {
        FeedModels.prepare(services, feedEpoch, context)
    }
    val current = FeedModels.current(services, feedEpoch)
    // A non-null value is the word id the word sheet shows, and setting it back to null closes the
    // sheet.
    var sheetText by remember { mutableStateOf<String?>(null) }
    // Kept as a holder, not only delegated, so the same object can be handed to
    // feedChannelDirectory, which closes the picker through setChannelPickerOpen.
    val sheetState = remember { mutableStateOf(false) }
    var sheetVisible by sheetState
    // The feed counts as on screen only when the lifecycle is resumed and nothing is pushed on the
    // navigator. For example, pushing a channel route makes depth 1, which pauses the model.
    val onScreen = rememberResumed() && navigator.depth == 0

    if (current != null) {
        // Keyed on both values, so each change of visibility or of model instance calls resume or
        // pause once.
        LaunchedEffect(current, onScreen) {
            if (onScreen) current.resume() else current.pause()
        }
        // Pausing on dispose also runs when current is replaced by another model, so the old one
        // is paused.
        DisposableEffect(current) {
            onDispose { current.pause() }
        }
        val revision = model.revision
        // Revision the learning data was last refreshed for; reset when the feed model changes.
        val seen = remember(current) { intArrayOf(revision) }
        LaunchedEffect(current, revision) {
            if (seen[0] != revision) {
                seen[0] = revision
                current.refreshLearning()
            }
        }
    }

    // Light icons are requested only while the feed is the top-level screen over its black
    // background.
    if (navigator.depth == 0) LightStatusBarIcons()
    // The flag is set while this screen is composed and cleared on disposal, so other screens
    // start with it false.
    DisposableEffect(model) {
        model.tabBarOnDark = true
        onDispose { model.tabBarOnDark = false }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // There are three outcomes: a model with posts shows the pager, no model yet shows a
        // spinner, and an empty model shows the unavailable message.
        if (current != null && !current.isEmpty) {
            // key(current) throws away the pager and its remembered pager state when the model is
            // replaced, so the initial page is computed again from the new model.
            key(current) {
                FeedPager(
                    model = current,
                    onWord = { sheetText = it },
                    onChannel = { channel -> navigator.pushOnce(ChannelRoute(channel.id)) },
                )
            }
        } else if (current == null) {
            // White spinner centered on the black background while no model exists.
            ProgressView(Modifier.align(Alignment.Center), color = Color.White)
        } else {
            Unavailable("日常还没有内容", "sparkles", "更新内容包后再来")
        }

        // Drawn last in the Box, so it sits above the pages; the grid button opens the channel
        // sheet.
        TopBar(switcher = switcher) { sheetVisible = true }
    }

    // Lives outside the Box; it receives the current word id and a dismiss callback that clears
    // it.
    WordSheet(sheetText) { sheetText = null }
    if (current != null) {
        // The channel sheet exists only once a model exists; its content gets sheetState so
        // picking a channel can close the sheet.
        FeedSheet(
            visible = sheetVisible,
            onDismiss = { sheetVisible = false },
            background = groupedBackground(),
        ) { feedChannelDirectory(current, navigator, sheetState) }
    }
}

/** Accessors for the remembered word and channel picker state of [FeedView]. */
internal fun currentWord(state: MutableState<String?>): String? = state.value

/**
 * Reads the picker flag from the holder FeedView remembers.
 */
internal fun isChannelPickerOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setChannelPickerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@Composable
private fun feedChannelDirectory(model: FeedModel, navigator: Navigator, state: MutableState<Boolean>) {
    // Remembered without keys; this is sound only because the state holder itself is remembered by
    // FeedView and never replaced.
    val onDismiss: () -> Unit = remember { { setChannelPickerOpen(state, false) } }
    // Rebuilt when the navigator changes, so a pick always pushes onto the current navigator.
    val onChannel: (FeedChannel) -> Unit = remember(navigator) {
        { channel -> onChannelPicked(navigator, state, channel) }
    }
    // The directory view closes through onDismiss and opens channels through onChannel.
    ChannelDirectoryView(model = model, onClose = onDismiss, open = onChannel)
}

/** Closes the picker, then opens the picked channel. */
private fun onChannelPicked(navigator: Navigator, state: MutableState<Boolean>, channel: FeedChannel) {
    // The sheet is closed first and then the route is pushed, so the sheet is not left open over
    // the pushed channel.
    setChannelPickerOpen(state, false)
    navigator.pushOnce(ChannelRoute(channel.id))
}

/** Tracks whether the owning screen is at least `RESUMED`, driven by lifecycle events. */
@Composable
private fun rememberResumed(): Boolean {
    val owner = LocalLifecycleOwner.current
    // The initial value comes from the lifecycle's current state, so the first composition is
    // correct before any event arrives; it is rebuilt if the owner changes.
    val state = remember(owner) { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(owner) {
        // Only ON_RESUME and ON_PAUSE change the flag; ON_STOP and ON_DESTROY are ignored, since
        // the lifecycle always dispatches ON_PAUSE before them.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> setResumed(state, true)
                Lifecycle.Event.ON_PAUSE -> setResumed(state, false)
                else -> Unit
            }
        }
        // When an observer is added, the lifecycle replays events up to its current state, so an
        // owner that is already resumed sends ON_RESUME at once, which agrees with the initial
        // value.
        owner.lifecycle.addObserver(observer)
        // The observer is removed on dispose or when the owner changes, so a stale owner cannot
        // update the flag.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Reading the state here subscribes the caller, so FeedView recomposes on every resume or
    // pause.
    return isResumed(state)
}

internal fun isResumed(state: MutableState<Boolean>): Boolean = state.value

internal fun setResumed(state: MutableState<Boolean>, resumed: Boolean) {
    state.value = resumed
}

/**
 * The full-screen, one-post-at-a-time feed. Shows the posts of [FeedModel.queue] one per page;
 * when [FeedModel.exhausted] flags the feed as finished, a final end page follows them.
 */
@Composable
private fun FeedPager(
    model: FeedModel,
    onWord: (String) -> Unit,
    onChannel: (FeedChannel) -> Unit
) {
    // The starting page is the index of model.current in the queue, or 0 when indexOfFirst returns
    // -1. For example, a current id matching the third post gives page 2. It is remembered per
    // model, so later queue changes do not move the start.
    val initialIndex = remember(model) { model.queue.indexOfFirst { it.id == model.current }.coerceAtLeast(0) }
    // The page count is re-read on demand and adds one page when the model is exhausted. For
    // example, 5 queued posts with exhausted set give 6 pages, and page 5 is the end page.
    val pagerState = rememberPagerState(initialPage = initialIndex, pageCount = {
        model.queue.size + if (model.exhausted) 1 else 0
    })
    // snapshotFlow emits only when settledPage changes, so each page the pager comes to rest on is
    // handed once to FeedPageCollector.
    LaunchedEffect(pagerState, model) {
        snapshotFlow { pagerState.settledPage }.collect(FeedPageCollector(model))
    }
    // Scroll to the model's current post whenever it differs from the settled page. Skipped while
    // a scroll is in progress so the user's own scroll is not interrupted.
    val current = model.current
    // target is -1 when model.current is not in the queue, and then nothing scrolls.
    LaunchedEffect(model, current) {
        val target = model.queue.indexOfFirst { it.id == current }
        if (target >= 0 && target != pagerState.settledPage && !pagerState.isScrollInProgress) {
            pagerState.animateScrollToPage(target)
        }
    }
    // beyondViewportPageCount = 1 composes one page beyond the visible one, so its picture load
    // starts before it is swiped into view.
    VerticalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
        key = { page -> model.queue.getOrNull(page)?.id ?: "end" }
    ) { page ->
        when (val post = model.queue.getOrNull(page)) {
            // getOrNull returns null only for the index just past the queue, which is the end page
            // that exists when exhausted is set.
            null -> FeedEndView()
            else -> FeedPostView(model = model, post = post, onWord = onWord, onChannel = onChannel)
        }
    }
}

// Space to keep free below the posts: the navigation bar inset plus the bottom chrome.
@Composable
fun postBottom(): Dp =
    LocalDensity.current.run { WindowInsets.navigationBars.getBottom(this).toDp() } + Space.xs + 66.dp + 18.dp

@Composable
private fun TopBar(switcher: @Composable () -> Unit, onChannels: () -> Unit) {
    // The bar sits below the status bar, with page padding and the shared bar height.
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = Space.page)
            .height(barHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This empty 44 dp box mirrors the 44 dp channel button on the right, so the two equal
        // weighted spacers center the switcher.
        Spacer(Modifier.size(44.dp))
        Spacer(Modifier.weight(1f))
        switcher()
        Spacer(Modifier.weight(1f))
        // The channel button has no ripple (indication = null) and is announced as a button with
        // its own description.
        Box(
            Modifier
                .size(44.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onChannels,
                )
                .semantics { contentDescription = "全部频道"; role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            // The grid glyph is sized from the title3 style.
            SfSymbol("square.grid.2x2", symbolSize(IosTextStyle.title3), Color.White, weight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun Unavailable(title: String, symbol: String, description: String) {
    // A centered placeholder with a faded symbol, a bold title and a faded description, used when
    // the model holds no posts.
    Column(
        Modifier
            .fillMaxSize()
            .padding(Space.page),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SfSymbol(symbol, 48.sp, Color.White.copy(alpha = 0.6f), weight = FontWeight.Normal)
        Spacer(Modifier.height(Space.m))
        Txt(title, IosTextStyle.title2, Color.White, FontWeight.Bold, align = TextAlign.Center)
        Spacer(Modifier.height(Space.xs))
        Txt(
            description,
            IosTextStyle.callout,
            Color.White.copy(alpha = 0.6f),
            align = TextAlign.Center,
        )
    }
}

@Composable
fun FeedPostView(
    model: FeedModel, post: FeedPost,
    onWord: (String) -> Unit, onChannel: (FeedChannel) -> Unit,
) {
    val app = LocalApp.current
    val reduce = reduceMotion()
    val scope = rememberCoroutineScope()
    // The heart flag is kept per page and passed as a holder, so likeByDoubleTap's delayed
    // coroutine can hide it again.
    val heartState = remember { mutableStateOf(false) }
    val heart by heartState
    // The channel is null when the model has no channel for the post; the channel row and the
    // channel menu item then do not appear.
    val channel = model.channel(post)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(post.id) {
                // Keyed on post.id, so the detector restarts and captures the right post when a
                // page slot shows a different post.
                detectTapGestures(onDoubleTap = { likeByDoubleTap(model, post, scope, heartState) })
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The picture is the first child of the Box, so the gradient, text and actions draw over
        // it.
        FeedPicture(post.image, post.altZh, Modifier.fillMaxSize())
        // Readability floor: keeps the overlaid sentence legible on any image.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.50f to Color.Transparent, 1.00f to Color.Black.copy(alpha = 0.75f)
                )
            )
        )

        // The bottom padding from postBottom keeps the text and buttons clear of the navigation
        // bar and the bottom chrome.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Space.page)
                .padding(bottom = postBottom()),
            horizontalArrangement = Arrangement.spacedBy(Space.m),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f), Arrangement.spacedBy(Space.s)) {
                // The channel row appears only when a channel was found for the post.
                channel?.let { ChannelRow(model, it, onChannel) }
                // Uses the derived sentence style; tapping the sentence opens the word.
                val displaySentence = sentence(post)
                // A dedicated interaction source with no indication makes the sentence tappable
                // without a ripple.
                val interaction = remember { MutableInteractionSource() }
                Txt(
                    displaySentence,
                    style = Style.sentence(IosTextStyle.title2),
                    color = Color.White,
                    modifier = Modifier
                        .clickable(interactionSource = interaction, indication = null) { openWord(post, app, scope, onWord) }
                        .semantics {
                            // The accessibility click action does the same thing as a tap, and
                            // returning true reports it as handled.
                            onClick("看这个词") { openWord(post, app, scope, onWord); true }
                        },
                )
                // showsChinese is one model-wide switch, so toggling it shows or hides the
                // translation on every post.
                if (model.showsChinese) {
                    Txt(post.zh, IosTextStyle.callout, Color.White.copy(alpha = 0.85f))
                }
            }
            // Actions receives the channel, which may be null, to decide which menu items to
            // offer.
            Actions(model, post, channel)
        }

        // Heart shown after a double-tap like.
        AnimatedVisibility(
            visible = heart,
            modifier = Modifier.align(Alignment.Center),
            enter = scaleIn(
                animationSpec = if (reduce) tween(150) else Style.Motion.spring(0.3, 0.0)
            ) + fadeIn(
                if (reduce) tween(150) else Style.Motion.spring(0.3, 0.0)
            ),
            exit = scaleOut(
                animationSpec = tween(250, easing = Style.Motion.easeOut)
            ) + fadeOut(
                tween(250, easing = Style.Motion.easeOut)
            ),
        ) {
            // The heart is a text glyph. It enters with a spring, or with a 150 ms tween when
            // motion is reduced, and always leaves with a 250 ms ease-out tween.
            Txt("\u2665", IosTextStyle.title2, Color.White)
        }
    }
}

private fun isHeartVisible(state: MutableState<Boolean>) = state.value
private fun setHeartVisible(
    state: MutableState<Boolean>,
    visible: Boolean,
) {
    state.value = visible
}

// Tap the fr word of a post: open its detail if the word is in the catalog,
// do nothing otherwise
private fun openWord(
    post: FeedPost,
    model: AppModel,
    scope: CoroutineScope,
    onWord: (String) -> Unit,
) {
    // Nothing happens when the post has no target word or the app has no services.
    val wordId = post.targetWordId ?: return
    val services = model.services ?: return
    scope.launch {
        // The lookup runs on the IO dispatcher, and the code then resumes in the composition's
        // scope. If the page leaves composition first, the scope is cancelled and onWord is never
        // called.
        val exists = withContext(Dispatchers.IO) { services.wordExists(wordId) }
        // The word exists and is in the catalog: open its detail
        if (exists) onWord(wordId)
        // Otherwise stay on the feed
    }
}

// Double tap: we like the post (never unlike)
// + heart shown for 600 ms
private fun likeByDoubleTap(
    model: FeedModel,
    post: FeedPost,
    scope: CoroutineScope,
    isHeartVisible: MutableState<Boolean>,
) {
    // The isLiked guard means a double-tap on an already liked post leaves it liked, while the
    // heart still shows.
    if (!model.isLiked(post)) model.toggleLike(post)
    setHeartVisible(isHeartVisible, true)
    // Each double-tap starts its own timer. For example, with taps 400 ms apart, the first timer
    // hides the heart at 600 ms, only 200 ms after the second tap.
    scope.launch {
        delay(600)
        setHeartVisible(isHeartVisible, false)
    }
}

// Sentence of the post, with the target range underlined in the accent color
@Composable
private fun sentence(post: FeedPost): AnnotatedString {
    val accent = Style.feedAccent
    // The styled string is rebuilt only when the post id or the accent color changes.
    return remember(post.id, accent) {
        // targetRange is inclusive while addStyle takes an exclusive end, hence last + 1. For
        // example, range 3..7 styles characters 3 through 7 with end index 8.
        val range = post.targetRange
        AnnotatedString.Builder()
            .apply {
                append(post.fr)
                if (range != null) {
                    addStyle(
                        SpanStyle(
                            color = accent,
                            textDecoration = TextDecoration.Underline,
                        ),
                        range.first,
                        range.last + 1,
                    )
                }
            }.toAnnotatedString()
    }
}

// Draws one channel with its avatar, name and a follow button.
@Composable
private fun ChannelRow(model: FeedModel, channel: FeedChannel, onChannel: (FeedChannel) -> Unit) {
    // The outer row holds the tappable avatar and name, then the follow pill.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
        Row(
            modifier = Modifier.weight(1f, false).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = { onChannel(channel) }
            ),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FeedAvatar(channel.avatar, 34.dp)
            Txt(channel.name, IosTextStyle.subheadline, Color.White, FontWeight.SemiBold, maxLines = 1)
        }
        // The follow pill is drawn only for channels not yet followed, so it can only start
        // following.
        if (!model.isFollowing(channel)) Box(
            modifier = Modifier.clip(CircleShape).background(Color.White.copy(.22f)).clickable(role = Role.Button) { model.toggleFollow(channel) }
                .padding(horizontal = Space.s, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) { Txt("关注", IosTextStyle.caption, Color.White, FontWeight.SemiBold, maxLines = 1) }
    }
}

// Column of controls for a single post: like, save, read aloud, Chinese toggle
// and a "more" menu.
@Composable
private fun Actions(model: FeedModel, post: FeedPost, channel: FeedChannel?) {
    val palette = LocalPalette.current
    // The menu's open flag is local to this action column, one per page.
    val moreMenuExpanded = remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.l),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val liked = model.isLiked(post)
        // Like and save each read their state per composition, swapping label, tint and filled
        // glyph; pink marks liked and yellow marks saved.
        IconButton(
            name = "favorite",
            selected = liked,
            label = if (liked) "取消喜欢" else "喜欢",
            tint = if (liked) palette.system.pink else Color.White,
            onClick = { model.toggleLike(post) },
        )
        val saved = model.isSaved(post)
        IconButton(
            name = "bookmark",
            selected = saved,
            label = if (saved) "取消收藏" else "收藏",
            tint = if (saved) palette.system.yellow else Color.White,
            onClick = { model.toggleSave(post) },
        )
        // The speak button appears only when canSpeak allows it. It shows as selected while the
        // speech state names this post's id.
        if (model.canSpeak(post)) {
            IconButton(
                name = "volume_up",
                selected = model.speech.speaking == post.id,
                label = "朗读",
                tint = Color.White,
                onClick = { model.speak(post) },
            )
        }
        ChineseButton(
            shows = model.showsChinese,
            action = { model.toggleChinese() },
        )
        Box {
            // The anchor ties the menu's position to the ellipsis button.
            val anchor = rememberAnchor()
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .anchor(anchor)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { moreMenuExpanded.value = true },
                    )
                    .semantics {
                        contentDescription = "更多"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                SfSymbol("ellipsis", symbolSize(IosTextStyle.title3), Color.White, weight = FontWeight.SemiBold)
            }
            // Items are label–symbol pairs, and the list is empty when there is no channel. Since
            // the only item is hiding the channel, onChoose ignores which item was picked.
            ButtonMenu(
                expanded = moreMenuExpanded.value,
                anchor = anchor,
                onDismiss = { moreMenuExpanded.value = false },
                items = buildList {
                    if (channel != null) {
                        add("不想看这个频道" to "eye.slash")
                    }
                },
                onChoose = {
                    moreMenuExpanded.value = false
                    if (channel != null) {
                        model.hide(channel)
                    }
                },
            )
        }
    }
}

@Composable
private fun symbolShadow(): Shadow {
    val density = LocalDensity.current

    // A zero offset spreads the shadow evenly around the glyph. The blur is given in dp and
    // converted to pixels with the current density.
    return Shadow(
        color = Color.Black.copy(alpha = 0.4f),
        offset = Offset.Zero,
        blurRadius = with(density) { (4f / 0.577f).dp.toPx() }
    )
}

@Composable
private fun IconButton(
    name: String,
    selected: Boolean,
    label: String,
    tint: Color,
    onClick: () -> Unit
) {
    // tint is passed as the trigger. For like and save it changes with selection, but for the
    // speak button it is always white.
    SensoryFeedback(Style.Haptic.choose, trigger = tint)

    val source = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .size(44.dp)
            .clickable(
                interactionSource = source,
                indication = null
            ) { onClick() }
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        ShadowedSymbol(symbol = name, filled = selected, tint = tint)
    }
}

@Composable
private fun ShadowedSymbol(symbol: String, filled: Boolean, tint: Color) {
    // The glyph is 1.3 times the title2 size. For example, a title2 of 20 sp would give 26 sp.
    SymbolGlyph(
        material = symbol,
        fontSize = (IosTextStyle.title2.size.value * 1.3f).sp,
        color = tint,
        filled = filled,
        weight = FontWeight.SemiBold.weight,
        shadow = symbolShadow()
    )
}

@Composable
private fun ChineseButton(
    shows: Boolean,
    action: () -> Unit
) {
    // The tint is full white while Chinese is shown and 60 % white while it is hidden. Tint is
    // also the haptic trigger, and here it changes on each toggle.
    val tint = if (shows) Color.White else Color.White.copy(alpha = 0.6f)

    SensoryFeedback(Style.Haptic.choose, trigger = tint)

    val source = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .size(44.dp)
            .clickable(
                interactionSource = source,
                indication = null
            ) { action() }
            .clearAndSetSemantics {
                contentDescription = if (shows) "隐藏中文" else "显示中文"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        // The bubble outline is drawn first, and the bold character is stacked on it, nudged up
        // 1.5 dp.
        ShadowedSymbol(
            symbol = "chat_bubble",
            filled = false,
            tint = tint
        )

        @Suppress("Deprecation")
        BasicText(
            text = "字",
            modifier = Modifier.offset(y = (-1.5).dp),
            style = TextStyle(
                color = tint,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalFonts.current.text,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
fun FeedPicture(file: MediaFile, description: String, modifier: Modifier = Modifier) {
    // bitmap stays null until the picture is ready, and a white spinner shows in the meantime.
    val bitmap = rememberPicture(file)

    Box(
        modifier = modifier
            .background(Color.Black)
            .clearAndSetSemantics {
                contentDescription = description
                role = Role.Image
            },
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let { loaded ->
            Image(
                bitmap = loaded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: ProgressView(color = Color.White)
    }
}

// Starts with the already prepared picture, if any, and loads it from the media cache otherwise.
@Composable
private fun rememberPicture(file: MediaFile?): ImageBitmap? {
    val cache = LocalMedia.current
    // State is remembered per file and starts from Pictures.ready, or null for a null file, so
    // already prepared pictures show with no loading frame.
    val bitmap = remember(file) {
        mutableStateOf(file?.let { Pictures.ready(it) })
    }

    LaunchedEffect(file, cache) {
        val source = file
        // Loading is skipped with no file, no cache, or a picture already present. A null load
        // result leaves the value null.
        if (source == null || cache == null || bitmap.value != null) return@LaunchedEffect
        Pictures.load(source, cache)?.let { bitmap.value = it }
    }

    return bitmap.value
}

@Composable
private fun FeedEndView() {
    // mergeDescendants lets a screen reader read the symbol and both lines as one element.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(Space.page)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(Space.m, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SfSymbol(
            "checkmark.circle",
            size = 44.sp,
            color = Color.White.copy(alpha = 0.8f),
            weight = FontWeight.Normal,
        )
        Txt(
            "今天的日常都看过了",
            style = IosTextStyle.title3,
            color = Color.White,
            weight = FontWeight.SemiBold,
            align = TextAlign.Center,
        )
        Txt(
            "明天还有新的；看过的帖子过几天会再出现。",
            style = IosTextStyle.callout,
            color = Color.White.copy(alpha = 0.7f),
            align = TextAlign.Center,
        )
    }
}

/** Round avatar: a translucent disc, the picture cropped into it once loaded,
 *  and a white rim on top. Hidden from accessibility. */
@Composable
fun FeedAvatar(avatar: MediaFile?, size: Dp = 40.dp) {
    // The avatar uses the same loader as post pictures; a null avatar leaves only the disc and the
    // rim.
    val picture = rememberPicture(avatar)
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.White.copy(alpha = 0.18f)).clearAndSetSemantics { },
        contentAlignment = Alignment.Companion.TopStart,
    ) {
        // The cropped picture is drawn only once loaded. The rim box comes after it, so it stays
        // on top.
        if (picture != null) {
            Image(
                picture, null, Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
        // Inner glass rim.
        Box(
            Modifier.fillMaxSize().border(1.dp, Color.White.copy(alpha = 0.6f), CircleShape),
        )
    }
}
