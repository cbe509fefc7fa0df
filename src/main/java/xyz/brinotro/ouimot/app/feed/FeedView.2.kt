package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.FeedChannel

/** Accessors for the remembered word and channel picker state of [FeedView]. */
internal fun currentWord(state: MutableState<String?>): String? = state.value

internal fun isChannelPickerOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setChannelPickerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@Composable
private fun feedChannelDirectory(model: FeedModel, navigator: Navigator, state: MutableState<Boolean>) {
    val onDismiss: () -> Unit = remember { { setChannelPickerOpen(state, false) } }
    val onChannel: (FeedChannel) -> Unit = remember(navigator) {
        { channel -> onChannelPicked(navigator, state, channel) }
    }
    ChannelDirectoryView(model = model, onDismiss = onDismiss, onChannel = onChannel)
}

/** Closes the picker, then opens the picked channel. */
private fun onChannelPicked(navigator: Navigator, state: MutableState<Boolean>, channel: FeedChannel) {
    setChannelPickerOpen(state, false)
    navigator.pushOnce(ChannelRoute(channel.id))
}

/** Tracks whether the owning screen is at least `RESUMED`, driven by lifecycle events. */
@Composable
private fun rememberResumed(): Boolean {
    val owner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state so the value is right before the first event
    // arrives.
    val state = remember(owner) { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> setResumed(state, true)
                Lifecycle.Event.ON_PAUSE -> setResumed(state, false)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose or owner change stops an old owner from writing into
        // this state.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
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
    // indexOfFirst gives -1 when the current id is not in the queue, so the pager then starts on
    // the first page. Keyed on model only, so later changes to current do not move the start page.
    val initialIndex = remember(model) { model.queue.indexOfFirst { it.id == model.current }.coerceAtLeast(0) }
    val pagerState = rememberPagerState(initialPage = initialIndex, pageCount = {
        model.queue.size + if (model.exhausted) 1 else 0
    })
    LaunchedEffect(pagerState, model) {
        // Restarted for a new model, so each model only receives settled pages from its own pager.
        snapshotFlow { pagerState.settledPage }.collect(FeedPageCollector(model))
    }
    // Scroll to the model's current post whenever it differs from the settled page. Skipped while
    // a scroll is in progress so the user's own scroll is not interrupted.
    val current = model.current
    LaunchedEffect(model, current) {
        val target = model.queue.indexOfFirst { it.id == current }
        // A negative target means the current post is not queued, so no scroll is made.
        if (target >= 0 && target != pagerState.settledPage && !pagerState.isScrollInProgress) {
            pagerState.animateScrollToPage(target)
        }
    }
    VerticalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
        key = { page -> model.queue.getOrNull(page)?.id ?: "end" }
    ) { page ->
        when (val post = model.queue.getOrNull(page)) {
            null -> FeedEndView()
            else -> FeedPostView(model = model, post = post, onWord = onWord, onChannel = onChannel)
        }
    }
}
