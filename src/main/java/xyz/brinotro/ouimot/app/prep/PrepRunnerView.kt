/*
 * Runs one practice pass over a list of exam item ids inside a full-screen cover. PracticeRunner
 * keeps the position, the open item model, an error message, the attempts so far and an end flag
 * as remembered state, and routes every button through load, advance, submit and close. advance
 * saves and stops the current item, folds its newest attempt into the results, then either ends
 * the run or loads the next id, with the leaving flag blocking overlapping runs. ItemPage scrolls
 * newly revealed content into view, RunSummary tallies the attempts, and OnBackground ties
 * callbacks to lifecycle stop and start.
 */
package xyz.brinotro.ouimot.app.prep

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.library.BarTitle
import xyz.brinotro.ouimot.app.library.BarHeight
import xyz.brinotro.ouimot.app.session.AccentKeys
import xyz.brinotro.ouimot.app.ui.ActionBar
import xyz.brinotro.ouimot.app.ui.Cover
import xyz.brinotro.ouimot.app.ui.CapsuleProgress
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.ProgressView
import xyz.brinotro.ouimot.app.ui.SensoryFeedback
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.examItem
import xyz.brinotro.ouimot.study.ExamAttempt
import xyz.brinotro.ouimot.study.ExamError

// MARK: - Practice

/** 按一组题练一遍；提交就批。 */
@Composable
fun PracticeCover(request: PracticeRequest?, onDismiss: () -> Unit) {
    // Holds the last non-null request, so the cover's content can still be drawn after request
    // turns null and Cover is told to hide.
    val held = remember { mutableStateOf(request) }
    // Written during composition, and only with a non-null value; a null request never clears it.
    if (request != null) held.value = request
    Cover(visible = request != null, onDismiss = onDismiss) {
        // Keying on the request id discards all of PracticeRunner's remembered state when a
        // different request arrives.
        held.value?.let { r -> key(r.id) { PracticeRunner(r, onClose = onDismiss) } }
    }
}

@Composable
fun PracticeRunner(request: PracticeRequest, onClose: () -> Unit) {
    val app = localApp.current
    // Without services nothing is drawn and no effects are registered.
    val svc = app.services ?: return
    val context = LocalContext.current
    val palette = localPalette.current
    val itemIds = request.itemIds
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Clamps the start position: startAt 7 with 5 ids gives 4, and a negative value gives 0. With
    // no ids the index is 0, which load treats as out of range.
    val index = remember { mutableIntStateOf(request.startAt.coerceIn(0, maxOf(0, itemIds.size - 1))) }
    val model = remember { mutableStateOf<ExamItemModel?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    // Holds at most one attempt per attempt id: submit appends it and advance swaps in the newest
    // copy.
    val results = remember { mutableStateOf<List<ExamAttempt>>(emptyList()) } // 这一轮的成绩单
    val ended = remember { mutableStateOf(false) }
    // Set while advance's coroutine runs; it both rejects repeat taps and disables the next
    // button.
    val leaving = remember { mutableStateOf(false) }
    // Loads the first item only if no model exists yet.
    LaunchedEffect(Unit) { if (model.value == null) load(itemIds, svc, context, index, model, failed) }

    // Back goes through close, so a half-done answer is kept as a draft just as with the close
    // button.
    BackHandler { close(onClose, model) }
    // 退后台时留草稿并暂停播放；播放器在离开组合时才释放。
    val latest = rememberUpdatedState(model.value)
    // Reads the model through latest because the observer outlives the composition that registered
    // it; a captured value would be the first item.
    OnBackground {
        val item = latest.value
        item?.keepDraft(); item?.player?.leaveForBackground()
    }
    // The player is released only here or when load replaces the model, never on backgrounding.
    DisposableEffect(Unit) { onDispose { latest.value?.player?.release() } }

    // Top inset shared by the page padding, the summary padding and the reveal scroll target.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + BarHeight
    // One AccentKeys instance shared through LocalPrepAccents with PrepAccentRow below.
    val keys = remember { AccentKeys() }
    CompositionLocalProvider(LocalPrepAccents provides keys) {
        Box(
            Modifier.fillMaxSize().paper().imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            val item = model.value
            val identity = item?.item?.id
            // A fresh scroll state per item id and per switch to the summary, so each page opens
            // at the top.
            val scroll = remember(identity, ended.value) { ScrollState(initial = 0) }

            when {
                // The summary takes precedence; advance also clears the model when it ends the
                // run.
                ended.value -> RunSummary(results.value, top, scroll) { close(onClose, model) }
                item != null -> {
                    key(item.item.id) {
                        ItemPage(item, top, scroll) {
                            // Once answered, the button advances; index 4 of 5 ids makes index + 1
                            // reach 5, so it reads as the finishing label.
                            if (item.isAnswered) {
                                val last = index.intValue + 1 >= itemIds.size
                                PrimaryButton(
                                    title = if (last) "完成" else "下一题",
                                    enabled = !leaving.value,
                                ) { advance(focus, scope, leaving, model, itemIds, results, index, ended, svc, context, failed) }
                            } else {
                                // Objective items confirm an answer; oral and other sections
                                // reveal the reference instead.
                                val commit = if (item.isObjective) "确认答案"
                                    else if (item.item.section == ExamSection.oral) "说完了，看参考"
                                    else "提交，看参考答案"
                                // Disabled while the model is busy or reports it cannot submit
                                // yet.
                                PrimaryButton(title = commit, enabled = item.canSubmit && !item.busy) {
                                    submit(focus, scope, results, item)
                                }
                                // Skipping is offered only with more than one item; it calls
                                // advance, which adds nothing to results for an unanswered item.
                                if (itemIds.size > 1) {
                                    LinkButton(
                                        "先跳过这题",
                                        IosTextStyle.subheadline,
                                        Modifier.align(Alignment.CenterHorizontally),
                                        FontWeight.Medium,
                                    ) { advance(focus, scope, leaving, model, itemIds, results, index, ended, svc, context, failed) }
                                }
                            }
                        }
                        // 作答刚判对或判错时各震一下。
                        SensoryFeedback(item.isRight) { old, new ->
                            if (new == true && old != true) Style.Haptic.right
                            else if (new == false && old != false) Style.Haptic.wrong
                            else null
                        }
                    }
                }
                // The error is shown only when no item model exists, since load clears the model
                // on failure.
                failed.value != null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        ContentUnavailable(title = "打不开这道题", systemImage = "exclamationmark.triangle", description = failed.value.orEmpty())
                    }
                }
                else -> {
                    ProgressView(modifier = Modifier.align(Alignment.Center))
                }
            }

            // The bar is told whether the page has scrolled away from the top.
            FloatingBar(
                scroll.value > 0,
                leading = { BarSymbolButton(systemName = "xmark", description = "关闭") { close(onClose, model) } },
                title = {
                    if (ended.value) BarTitle("做完了")
                    else if (itemIds.size > 1) {
                        Column(
                            Modifier.semantics(mergeDescendants = true) {
                                // Merged into one spoken label, so the title, progress bar and
                                // count are read together.
                                contentDescription = "${request.title}，第 ${index.intValue + 1} 题，共 ${itemIds.size} 题"
                            },
                            verticalArrangement = Arrangement.spacedBy(Space.xxs),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Txt(request.title, IosTextStyle.caption, color = palette.secondary, maxLines = 1)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Progress counts the current item as done: index 2 of 5 gives 3 /
                                // 5 = 0.6.
                                CapsuleProgress(
                                    value = (index.intValue + 1).toDouble() / itemIds.size,
                                    modifier = Modifier.width(72.dp),
                                    height = 5.dp,
                                )
                                Spacer(Modifier.size(Space.xs))
                                Txt(
                                    "${index.intValue + 1} / ${itemIds.size}",
                                    IosTextStyle.subheadline,
                                    color = palette.label,
                                    weight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    monospacedDigits = true,
                                )
                            }
                        }
                    }
                },
            )
            // Placed last in the Box, so it draws over the page and the bar.
            PrepAccentRow(keys)
        }
    }
}

private suspend fun load(
    itemIds: List<String>,
    svc: AppModel.Services,
    context: Context,
    index: MutableIntState,
    model: MutableState<ExamItemModel?>,
    failed: MutableState<String?>,
) {
    // An out-of-range index returns silently, leaving model and failed unchanged.
    if (index.intValue !in itemIds.indices) return
    val id = itemIds[index.intValue]
    try {
        // The item is read on ExamIO; a null result becomes an ExamError naming the id.
        val item = withContext(ExamIO) { svc.content.examItem(id) }
            ?: throw ExamError("题库里没有 $id。")
        val opened = ExamItemModel.open(item, ExamItemModel.Presentation.practice, svc.exam, audio = context)
        // The previous item's player is released before the new model replaces it.
        model.value?.player?.release()
        model.value = opened
        failed.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        model.value = null
        // ExamError shows its description; any other exception falls back to its toString.
        failed.value = (e as? ExamError)?.description ?: e.toString()
    }
}

private fun advance(
    focus: FocusManager,
    scope: CoroutineScope,
    leaving: MutableState<Boolean>,
    model: MutableState<ExamItemModel?>,
    itemIds: List<String>,
    results: MutableState<List<ExamAttempt>>,
    index: MutableIntState,
    ended: MutableState<Boolean>,
    svc: AppModel.Services,
    context: Context,
    failed: MutableState<String?>,
) {
    // Ignores calls while a previous advance is still running.
    if (leaving.value) return
    leaving.value = true
    focus.clearFocus()
    // Captured before launching, so the coroutine finishes with the item that was on screen when
    // tapped.
    val current = model.value
    scope.launch {
        try {
            current?.saveDraft()
            current?.player?.stop()
            // 成绩单末尾就是这题时，换成它最新的一份作答。
            if (current != null && current.isAnswered) {
                // Replaces only a trailing entry with the same attempt id: results [a1, a2] with
                // current attempt id equal to a2 becomes [a1, current.attempt]. Any other list
                // stays as it is.
                results.value = results.value.lastOrNull()?.takeIf { it.id == current.attempt.id }
                    ?.let { results.value.dropLast(1) + current.attempt } ?: results.value
            }
            // At the last index the run ends instead of loading: index 4 with 5 ids.
            if (index.intValue + 1 >= itemIds.size) {
                ended.value = true
                current?.player?.release()
                model.value = null
                return@launch
            }
            // The index is raised before load, which reads it to pick the id.
            index.intValue = index.intValue + 1
            load(itemIds, svc, context, index, model, failed)
        } finally {
            // Cleared even if saving or loading throws or the scope is cancelled, so the buttons
            // do not stay disabled.
            leaving.value = false
        }
    }
}

/**
 * Keeps the draft, stops playback and bumps ExamRecordsRevision, all before handing control to
 * onClose.
 */
private fun close(onClose: () -> Unit, model: MutableState<ExamItemModel?>) {
    // 做到一半的题留作草稿。
    model.value?.keepDraft()
    model.value?.player?.stop()
    ExamRecordsRevision.bump()
    onClose()
}

private fun submit(
    focus: FocusManager,
    scope: CoroutineScope,
    results: MutableState<List<ExamAttempt>>,
    model: ExamItemModel,
) {
    // Focus is cleared before submitting, taking focus off any text field.
    focus.clearFocus()
    scope.launch {
        model.submit()
        // Appends only an answered attempt whose id is not yet listed, so repeated submits never
        // duplicate an entry.
        if (model.isAnswered && results.value.none { it.id == model.attempt.id }) {
            results.value = results.value + model.attempt
        }
    }
}

// MARK: - Item

@Composable
fun ItemPage(
    model: ExamItemModel,
    top: Dp,
    scroll: ScrollState,
    bar: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val reduced = reduceMotion()
    // Root-relative top of the scrolling column.
    val viewport = remember { mutableStateOf(0f) }
    // Top of the item view in content coordinates: its root position plus the current scroll
    // offset.
    val anchor = remember { mutableStateOf<Float?>(null) }
    // Starts at the current reveal state, so an item that opens already revealed does not scroll.
    val wasRevealed = remember { mutableStateOf(model.revealed) }
    // 刚揭晓答案时，把题目下方的内容滚进视野。
    LaunchedEffect(model.revealed) {
        // Only a false-to-true change scrolls; every other change just records the state.
        if (!model.revealed || wasRevealed.value) {
            wasRevealed.value = model.revealed
            return@LaunchedEffect
        }
        wasRevealed.value = true
        // Waits for the first layout pass that reports the item's position.
        val y = snapshotFlow { anchor.value }.filterNotNull().first()
        // For an anchor at 900 px, a viewport at 100 px and a 200 px offset the target is 600;
        // results below zero clamp to 0.
        val target = (y - viewport.value - with(density) { (top + Space.xxl + Space.xl).toPx() })
            .toInt().coerceAtLeast(0)
        // With reduced motion the page jumps instead of animating.
        if (reduced) scroll.scrollTo(target)
        else scroll.animateScrollTo(target, Style.Motion.enterSpring())
    }
    ActionBar(bar = bar) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { viewport.value = it.boundsInRoot().top }
                .verticalScroll(scroll)
                .padding(horizontal = Space.page)
                .padding(top = top + Space.m, bottom = padding.calculateBottomPadding() + Space.s),
        ) {
            // The anchor is reported in content coordinates so the target does not depend on how
            // far the page has already scrolled.
            ExamItemView(
                model,
                modifier = Modifier.onGloballyPositioned { anchor.value = it.boundsInRoot().top + scroll.value },
            )
        }
    }
}

// MARK: - Summary

@Composable
private fun RunSummary(
    results: List<ExamAttempt>,
    top: Dp,
    scroll: ScrollState,
    onDone: () -> Unit,
) {
    val palette = localPalette.current
    // Objective and subjective are split by section, not by whether a score exists.
    val objective = results.filter { it.section.isObjective }
    // Only correct == true counts; false and null both count as not correct.
    val correct = objective.count { it.correct == true }
    // Everything not objective counts as writing or speaking.
    val subjective = results.size - objective.size
    ActionBar(
        bar = { PrimaryButton("完成", onClick = onDone) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(top = top + 26.dp, bottom = padding.calculateBottomPadding() + Space.s),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ListSection(header = {}, footer = {
                SectionNote(
                    text = "\u8bb0\u5f55\u91cc\u53ef\u4ee5\u56de\u770b\u6bcf\u4e00\u9898\u548c\u89e3\u6790\u3002",
                )
            }) {
                Box(
                    Modifier.fillMaxWidth().padding(vertical = Space.s + 14.5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    SfSymbol(
                        name = if (results.isEmpty()) "inbox" else "checkmark.seal.fill",
                        size = 54.sp,
                        color = if (results.isEmpty()) palette.secondary else palette.good,
                        weight = FontWeight.Normal,
                    )
                }
                val rows = buildList<Pair<String, String?>> {
                    // With no attempts a single row with no value is shown, drawn in the secondary
                    // colour.
                    if (results.isEmpty()) add("这一组没有作答。" to null)
                    else {
                        if (objective.isNotEmpty()) add("选择题答对" to "$correct / ${objective.size}")
                        // The assisted row appears only when at least one objective attempt was
                        // assisted.
                        if (objective.any { it.isAssisted }) {
                            add("其中用了提示或文稿" to "${objective.count { it.isAssisted }} 题")
                        }
                        if (subjective > 0) add("写作和口语" to "$subjective 篇")
                    }
                }
                // Each row gets a divider above it, including the first, under the symbol.
                rows.forEach { (k, v) ->
                    ListDivider()
                    ListRow {
                        Txt(
                            k,
                            IosTextStyle.body,
                            modifier = Modifier.weight(1f),
                            color = if (v == null) palette.secondary else palette.label,
                        )
                        v?.let { Txt(it, IosTextStyle.body, color = palette.secondary, monospacedDigits = true) }
                    }
                }
            }
        }
    }
}

// MARK: - Lifecycle

/** 退到后台（ON_STOP）时执行 action，回到前台（ON_START）时执行 onReturn。 */
@Composable
fun OnBackground(onReturn: () -> Unit = {}, action: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    // Keeping the latest lambdas lets the observer stay registered while callers pass new closures
    // on each recomposition.
    val latestAction = rememberUpdatedState(action)
    val latestReturn = rememberUpdatedState(onReturn)
    // The observer is re-registered only when the lifecycle owner changes.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Other events, such as pause or resume, are ignored.
                Lifecycle.Event.ON_STOP -> latestAction.value()
                Lifecycle.Event.ON_START -> latestReturn.value()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops callbacks after this composable leaves the
        // composition.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
