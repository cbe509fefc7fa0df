/*
 * Renders one part of a mock exam: the current item page with back, next or submit buttons, a
 * floating bar with pause, countdown and progress, and the pause, submit and time-up dialogs. What
 * it shows comes from MockPartRunnerState and the Compose states passed in by the caller. Each
 * button launches a small suspend helper on the given scope, and each helper forwards to one state
 * method. The caller owns the dialog flags: buttons set pauseConfirm and showSubmitConfirm to
 * true, dismissing sets them back to false, and timeUpAcked keeps the time-up alert from showing
 * again once it has been acknowledged.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.session.AccentKeys
import xyz.brinotro.ouimot.app.ui.Alert
import xyz.brinotro.ouimot.app.ui.Anchor
import xyz.brinotro.ouimot.app.ui.Confirmation
import xyz.brinotro.ouimot.app.ui.ConfirmationDialog
import xyz.brinotro.ouimot.app.ui.DialogAction
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.ProgressView
import xyz.brinotro.ouimot.app.ui.SecondaryButton
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.anchor
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.content.ExamSection

/**
 * timeRemaining is read as seconds by the countdown's spoken description, and readNext is read at
 * tap time so the time-up alert always runs the caller's latest callback.
 */
@Composable
internal fun mockPartRunnerContent(
    state: MockPartRunnerState,
    top: Dp,
    scope: CoroutineScope,
    barSafeArea: Anchor,
    section: ExamSection,
    submitAnchor: Anchor,
    readNext: State<() -> Unit>,
    accent: AccentKeys,
    focusManager: FocusManager,
    unanswered: MutableIntState,
    showSubmitConfirm: MutableState<Boolean>,
    pauseConfirm: MutableState<Boolean>,
    timeRemaining: Double,
    palette: Palette,
    timeUpAcked: MutableState<Boolean>
) {
    Box(
        Modifier
            .fillMaxSize()
            .paper()
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        val model = state.model
        // With no model loaded the key is null, so the scroll state made while loading is replaced
        // when the first item arrives.
        val scrollKey = model?.item?.id

        // 换题时滚动位置重新开始
        val scrollState = remember(scrollKey) { ScrollState(0) }
        // There are three branches: a loaded item, a load problem, or a spinner while neither
        // exists yet.
        if (model != null) {
            // Keying on the item id throws away every remembered value inside ItemPage when the
            // item changes, so one question's UI state never carries over to the next.
            key(model.item.id) {
                ItemPage(model, top, scrollState) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
                        if (state.canGoBack) {
                            SecondaryButton("上一题", Modifier.weight(1f), enabled = !state.busy) {
                                // Focus is cleared before navigating so no text field keeps the
                                // keyboard open while the page changes.
                                focusManager.clearFocus()
                                scope.launch { goToPreviousQuestion(state) }
                            }
                        }
                        // This is the last-item check: with 5 ids and index 4, 5 < 5 is false, so
                        // the submit button replaces "next".
                        if (state.index + 1 < state.itemIds.size) {
                            PrimaryButton("下一题", Modifier.weight(1f), enabled = !state.busy) {
                                focusManager.clearFocus()
                                scope.launch { goToNextQuestion(state) }
                            }
                        } else {
                            // The button is tagged with submitAnchor, and the submit dialog uses
                            // the same anchor, so the dialog is placed against this button.
                            PrimaryButton("交卷", Modifier.weight(1f).anchor(submitAnchor), enabled = !state.busy) {
                                focusManager.clearFocus()
                                scope.launch { submitExam(state, model, unanswered, showSubmitConfirm) }
                            }
                        }
                    }
                }
            }
        } else if (state.problem != null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                ContentUnavailable(
                    "打不开",
                    "exclamationmark.triangle",
                    state.problem ?: ""
                )
            }
        } else {
            ProgressView(Modifier.align(Alignment.Center))
        }
        // 顶部浮条：暂停 · 倒数 · 进度
        FloatingBar(
            scrolled = scrollState.value > 0,
            leading = {
                BarSymbolButton("pause.fill", "暂停", Modifier.anchor(barSafeArea)) { pauseConfirm.value = true }
            },
            title = {
                BarCapsule(Modifier.semantics(mergeDescendants = true) {
                    // The value is truncated to whole seconds, so 125.7 is read out as 2 minutes 5
                    // seconds.
                    val seconds = timeRemaining.toInt()
                    contentDescription = "还剩 " + seconds / 60 + " 分 " + seconds % 60 + " 秒"
                }) {
                    // The clock switches to the caution colour once fewer than 300 seconds remain.
                    Txt(
                        ListeningPlayerView.clock(timeRemaining),
                        IosTextStyle.subheadline,
                        if (timeRemaining < 300.0) Style.caution else palette.label,
                        FontWeight.SemiBold,
                        maxLines = 1,
                        monospacedDigits = true
                    )
                }
            },
            trailing = {
                Txt(
                    section.titleZh + " " + (state.index + 1) + " / " + maxOf(state.itemIds.size, 1),
                    IosTextStyle.subheadline,
                    palette.label,
                    FontWeight.SemiBold,
                    maxLines = 1,
                    monospacedDigits = true
                )
            }
        )
        // Passing null hides the dialog, so the dialog is visible exactly while pauseConfirm is
        // true.
        ConfirmationDialog(confirmation = if (pauseConfirm.value) Confirmation(
            title = "暂停这一部分？",
            message = "时间会停住，回来可以接着做。但暂停过的这次模拟只算练习，不算计时模拟。",
            actions = listOf(
                DialogAction(
                    "暂停并退出",
                    action = {
                        scope.launch {
                            pauseAndExit(state)
                        }
                    }
                )
            ),
            anchor = barSafeArea
        ) else null, onDismiss = { pauseConfirm.value = false })
        ConfirmationDialog(confirmation = if (showSubmitConfirm.value) Confirmation(
            title = "交卷？",
            message = if (unanswered.intValue > 0)
                "还有 ${unanswered.intValue} 题没答。交卷后这一部分就结束了。"
            else
                "交卷后这一部分就结束了，可以看答案和解析。",
            actions = listOf(
                DialogAction("交卷，结束${section.titleZh}", action = {
                    scope.launch {
                        finishExam(state)
                    }
                })
            ),
            anchor = submitAnchor
        ) else null, onDismiss = { showSubmitConfirm.value = false })
        // 时间到：只提示一次，确认后不再弹出
        Alert(
            visible = state.timeIsUp && !timeUpAcked.value,
            title = "时间到",
            message = "${section.titleZh}部分的时间用完了。已选的答案和写下的内容都按到点时的样子交上了。",
            actions = listOf(
                DialogAction("好", action = { readNext.value() })
            ),
            onDismiss = { timeUpAcked.value = true })
        // It is drawn last in the Box, so it sits above the page, the bar and the dialogs'
        // underlying content.
        PrepAccentRow(accent)
    }
}

/**
 * This is a thin suspend wrapper so the button can launch navigation on the scope.
 */
private suspend fun goToPreviousQuestion(state: MockPartRunnerState) {
    state.goPrevious()
}

/**
 * This is the forward counterpart of the wrapper above, launched only from the "next" button.
 */
private suspend fun goToNextQuestion(state: MockPartRunnerState) {
    state.goNext()
}

/** 交卷前先数出没答的题，再弹出确认。 */
private suspend fun submitExam(
    state: MockPartRunnerState,
    model: ExamItemModel,
    unanswered: MutableIntState,
    showSubmitConfirm: MutableState<Boolean>
) {
    // This is handed the same MutableStates the submit dialog reads, so the count and the
    // visibility flag are written where the composable will see them.
    state.keepAndCount(model, unanswered, showSubmitConfirm)
}

/** 暂停并退出这一部分。 */
private suspend fun pauseAndExit(state: MockPartRunnerState) {
    // It is reached only from the pause dialog's single action.
    state.runPause()
}

/** 交卷，结束这一部分。 */
private suspend fun finishExam(state: MockPartRunnerState) {
    // It is reached only from the submit dialog's confirm action, never directly from the submit
    // button.
    state.runHandIn()
}
