/*
 * Shows one exam item for review in a sheet, with a fixed header bar and a done button over
 * scrolling content. A launched effect fetches the item for the request on ExamIO and opens it as
 * an ExamItemModel in review presentation. Two pieces of state, the model and a failure flag, pick
 * what the body shows: the item with its answer time, an error caption, or a progress indicator.
 * The latest model reaches disposal and background handling through an updated-state holder.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.BarTextButton
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.ProgressView
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt

@Composable
internal fun ReviewSheet(request: ReviewRequest, onDone: () -> Unit) {
    val app = LocalApp.current
    // With no services available, the sheet returns here and draws nothing.
    val services = app.services ?: return
    val context = LocalContext.current
    val palette = LocalPalette.current
    val uses24Hour = uses24Hour()
    // Holds null until the launched effect opens the item.
    val model = remember { mutableStateOf<ExamItemModel?>(null) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Skips the fetch when a model is already present.
        if (model.value != null) return@LaunchedEffect
        // Loads on ExamIO so the read stays off the composition thread.
        val item = withContext(ExamIO) { reviewSheetItem(services, request) }
        if (item == null) return@LaunchedEffect
        // If opening the model throws, the model stays null and the sheet shows an error caption
        // in place of the progress indicator.
        model.value = runCatching {
            ExamItemModel.open(
                item = item,
                presentation = ExamItemModel.Presentation.review,
                exam = services.exam,
                attempt = request.attempt,
                audio = context
            )
        }.onFailure { failed.value = true }.getOrNull()
    }
    // The Unit-keyed effect below and the background callback capture this holder once, so they
    // read whichever model was loaded last rather than the null seen at first composition.
    val currentModel = rememberUpdatedState(model.value)
    DisposableEffect(Unit) {
        // Gets the holder, not the value, so disposal sees a model that loaded after this effect
        // started.
        ReviewSheetDisposable(currentModel)
    }
    // Does nothing while no model has loaded yet.
    OnBackground { currentModel.value?.player?.leaveForBackground() }
    val scroll = rememberScrollState()
    // Adds the navigation bar height so the last content can scroll clear of the system bar.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(modifier = Modifier.fillMaxSize()) {
        // Top padding leaves room for the header bar drawn over the content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = Space.page)
                .padding(
                    top = Space.m + 44.dp + Space.m,
                    bottom = bottomInset + Space.xl
                )
        ) {
            val current = model.value
            if (current != null) {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    // Takes the 24-hour choice read above; a missing attempt or answer time gives
                    // the no-answer caption instead.
                    Txt(
                        text = request.attempt?.answeredAt
                            ?.let { "作答于 ${ChineseDates.dateTime(it, uses24Hour)}" } ?: "这一题没有作答。",
                        style = IosTextStyle.caption,
                        color = palette.secondary
                    )
                    ExamItemView(model = current)
                }
            } else if (failed.value) {
                Txt(
                    text = "无法打开这一题。",
                    style = IosTextStyle.caption,
                    color = palette.secondary
                )
            } else {
                ProgressView(modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(Space.xl))
            }
        }
        Box(modifier = Modifier.fillMaxWidth()) {
            // The paper edge shows only once the content has scrolled off the top, so at rest the
            // header has no backdrop.
            if (scroll.value > 0) {
                Box(modifier = Modifier
                    .matchParentSize()
                    .paperEdge())
            }
            // This top margin and 44 dp height match the content's top padding, so unscrolled
            // content starts Space.m below the bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = listMargin(),
                        end = listMargin(),
                        top = Space.m,
                        bottom = Space.xs
                    )
                    .height(44.dp)
            ) {
                Txt(
                    "回看",
                    style = IosTextStyle.headline,
                    color = palette.label,
                    modifier = Modifier.align(Alignment.Center),
                    maxLines = 1
                )
                // Pinned to the end while the title stays centred; it only calls onDone, leaving
                // dismissal to the caller.
                BarTextButton(
                    title = "完成",
                    onClick = onDone,
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }
        }
    }
}
