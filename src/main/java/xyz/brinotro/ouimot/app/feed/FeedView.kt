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

// The top-level feed screen. It reads the app model, starts and stops the feed,
// and lays out the pager, sheets and top bar.
@Composable
fun FeedView(switcher: @Composable () -> Unit) {
    val model = LocalApp.current
    val services = model.services ?: return
    val context = LocalContext.current
    val navigator = LocalNavigator.current
    val feedEpoch = model.feedEpoch
    LaunchedEffect(services, feedEpoch) {
        FeedModels.prepare(services, feedEpoch, context)
    }
    val current = FeedModels.current(services, feedEpoch)
    var sheetText by remember { mutableStateOf<String?>(null) }
    var sheetVisible by remember { mutableStateOf(false) }
    // The feed counts as on screen only while resumed and no route is pushed above it.
    val onScreen = rememberResumed() && navigator.depth == 0

    if (current != null) {
        LaunchedEffect(current, onScreen) {
            if (onScreen) current.resume() else current.pause()
        }
        // Pause on disposal as well, so a feed model replaced by a new epoch or services never
        // keeps running off screen.
        DisposableEffect(current) {
            onDispose { current.pause() }
        }
        val revision = model.revision
        // Revision the learning data was last refreshed for; reset when the feed model changes.
        val seen = remember(current) { intArrayOf(revision) }
        LaunchedEffect(current, revision) {
            // The first run always matches because seen starts at the current revision, so
            // learning data refreshes only when the revision changes later, not on entry.
            if (seen[0] != revision) {
                seen[0] = revision
                current.refreshLearning()
            }
        }
    }

    if (navigator.depth == 0) LightStatusBarIcons()
    DisposableEffect(model) {
        model.tabBarOnDark = true
        onDispose { model.tabBarOnDark = false }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        if (current != null && !current.isEmpty) {
            // Keying on the model drops the pager's page state when the feed model is replaced.
            key(current) {
                FeedPager(
                    model = current,
                    onText = { sheetText = it },
                    onChannel = { channel -> navigator.pushOnce(ChannelRoute(channel.id)) },
                )
            }
        } else if (current == null) {
            // A null model means preparation has not finished yet.
            ProgressView(Modifier.align(Alignment.Center), tint = Color.White)
        } else {
            Unavailable("日常还没有内容", "sparkles", "更新内容包后再来")
        }

        // Drawn last in the Box so the bar sits above the pager.
        TopBar(switcher = switcher) { sheetVisible = true }
    }

    WordSheet(sheetText) { sheetText = null }
    if (current != null) {
        FeedSheet(
            shown = sheetVisible,
            onDismiss = { sheetVisible = false },
            groupedBackground = groupedBackground(),
        ) { feedSheetContent(current, navigator, { sheetText = it }) }
    }
}
