/*
 * Hosts one mock exam section as a Compose screen, built around a remembered MockPartRunnerState
 * that holds the run, the section model and its flags. Effects load the run once, close the screen
 * when the state reports dismissal, clear focus at time-up, and cancel polling and clean up the
 * model when the screen leaves composition. On each recomposition the remaining time is worked out
 * from the section's deadline and a ticking clock, and reaching zero launches timerFinished. The
 * body shows a loading, countdown, writing, reading or listening view, with an info sheet and a
 * back-confirmation dialog layered on top.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import java.time.Instant
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.library.barHeight
import xyz.brinotro.ouimot.app.session.AccentKeys
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalMedia
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.rememberAnchor
import xyz.brinotro.ouimot.content.ExamSection

// Runs one section of a mock exam: wires the runner state to its effects,
// back handling, and the accent provider.
@Composable
private fun MockPartRunner(request: PartRequest, onClose: () -> Unit) {
  // Without app services the function returns before composing anything, so the screen stays
  // empty.
  val services = LocalApp.current.services ?: return
  val context = LocalContext.current
  // Media supplied through composition takes precedence over the services' own instance.
  val media = LocalMedia.current ?: services.media
  val palette = LocalPalette.current
  val scope = rememberCoroutineScope()
  val focusManager = LocalFocusManager.current

  // Remembered without keys, so the state is built once per composition entry and a later request
  // with another run or section does not rebuild it.
  val state = remember {
    MockPartRunnerState(
      runId = request.runId,
      mock = request.mock,
      section = request.section,
      manager = services.getExam(),
      media = media,
      context = context,
    )
  }

  var backDismissRequested by remember { mutableStateOf(false) }
  var isInfoSheetOpen by remember { mutableStateOf(false) }
  val introAnchor = rememberAnchor()
  val topAnchor = rememberAnchor()
  var isFullTranscript by remember { mutableStateOf(false) }
  // Held here, above the branch switch, so the current writing step survives recompositions; it
  // starts at step 0.
  var writingStep by remember { mutableIntStateOf(0) }

  LaunchedEffect(Unit) {
    // The guard skips loading when the state already holds a run.
    if (state.run == null) state.load()
  }

  // Keyed on the flag, so the effect runs again when it changes and calls onClose only once it is
  // true.
  LaunchedEffect(state.dismissed) {
    if (state.dismissed) onClose()
  }

  LaunchedEffect(state.timeIsUp) {
    if (state.timeIsUp) focusManager.clearFocus()
  }

  val latestOnClose by rememberUpdatedState(onClose)
  DisposableEffect(Unit) {
    onDispose {
      // Stops the state's polling job and releases model resources when the screen leaves
      // composition.
      state.pollJob?.cancel()
      state.model?.cleanup()
    }
  }

  // Back is intercepted only while the section is still running, and it opens the confirmation
  // dialog instead of leaving; once dismissed or timed out, back falls through to other handlers.
  BackHandler(enabled = !state.dismissed && !state.timeIsUp) { backDismissRequested = true }
  // When the app goes to the background, the player is told to leave and the current draft is kept
  // together with the elapsed writing time.
  OnBackground {
    state.model?.let { model ->
      model.player?.leaveForBackground()
      model.keepDraft(state.writingTime())
    }
  }

  val section = request.section
  // The deadline is null when there is no run, no part for this section, or no deadlineMs, and the
  // section is then treated as untimed.
  val deadline = state.run?.part(section)?.deadlineMs?.let(Instant::ofEpochMilli)
  val now = rememberNow(deadline)
  // Null means untimed, which drives step mode in writing, while exactly 0.0 means expired.
  val remaining = state.left(now)

  LaunchedEffect(now) {
    // The work runs in the outer scope because this effect is cancelled at the next tick of now,
    // and timerFinished must not be cut off.
    if (remaining == 0.0 && state.run != null) scope.launch { state.timerFinished() }
  }

  // Content starts below both the status bar and the app bar.
  val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() +
    barHeight

  val keys = remember { AccentKeys() }
  CompositionLocalProvider(LocalPrepAccents provides keys) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
      val pad = horizontalPadding(maxWidth)
      // The usable width is the available width minus the side padding, capped at Dimens.form; for
      // example, 600dp with 24dp on each side gives 552dp before the cap.
      val maxWidthDp =
        (maxWidth - pad.calculateStartPadding(LocalLayoutDirection.current) -
            pad.calculateEndPadding(LocalLayoutDirection.current))
          .coerceAtMost(Dimens.form)

      Box(
        Modifier
          .fillMaxSize()
          .background(LocalPalette.current.entry.rubric.copy(alpha = 0.12f)),
        contentAlignment = Alignment.TopCenter,
      ) {
        Column(
          Modifier
            .widthIn(max = maxWidthDp)
            .fillMaxSize()
            .background(LocalPalette.current.folio),
        ) {
          // weight(1f) gives the scrolling column all the height above the navigation spacer, and
          // the IME padding keeps fields above the keyboard.
          Column(
            Modifier
              .weight(1f)
              .verticalScroll(rememberScrollState())
              .padding(pad)
              .padding(top = topInset + Spacing.md, bottom = Spacing.md)
              .windowInsetsPadding(WindowInsets.ime),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
          ) {
            Column(Modifier.anchor(introAnchor)) {
              MockRunHeader(
                section = section,
                remaining = remaining,
                locked = remaining != null || state.isCountingDown,
                onInfoTap = { isInfoSheetOpen = true },
                onEndTap = { state.isConfirmEndOpen = true },
              )
            }

            Column(Modifier.anchor(topAnchor)) {
              MockFailBanner(state.message)
            }

            when {
              state.run == null -> MockLoadingView()

              state.isCountingDown -> MockStartCountdown(seconds = state.startCountdown)

              // The branches are checked in order, so loading and countdown win; after that,
              // expiry sends every section to the writing view with a time-up notice.
              remaining == 0.0 || section == ExamSection.WRITING -> {
                if (remaining == 0.0) MockTimeUpNotice()
                MockWriting(
                  state = state,
                  section = section,
                  now = now,
                  isStepMode = remaining == null,
                  writingStep = writingStep,
                  onStepChange = { writingStep = it },
                  onEndRequest = { state.isConfirmEndOpen = true },
                )
              }

              else -> when (section) {
                ExamSection.READING -> MockReading(state, now)
                ExamSection.LISTENING -> MockListening(
                  state = state,
                  remaining = remaining,
                  isFullTranscript = isFullTranscript,
                  onTranscriptModeChange = { isFullTranscript = it },
                )
                else -> {}
              }
            }
          }

          // Reserves room for the navigation bar below the scrolling content.
          Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
      }
    }

    if (isInfoSheetOpen) {
      MockActionSheet(
        onDismiss = { isInfoSheetOpen = false },
        torn = true,
        contentPadding = false,
      ) {
        MockExamInfoSheetContent(
          onDismiss = { isInfoSheetOpen = false },
          onReference = {
            isInfoSheetOpen = false
            state.openReference()
          },
        )
      }
    }

    if (backDismissRequested) {
      AlertDialog(
        onDismissRequest = { backDismissRequested = false },
        title = { Text("시험 중단", style = Typo.titleMd) },
        text = { Text("정말 시험을 중단하시겠습니까?") },
        confirmButton = {
          TextButton(
            onClick = {
              backDismissRequested = false
              scope.launch { state.end(explicit = false) }
            }
          ) { Text("중단", color = palette.entry.rubric) }
        },
        dismissButton = {
          TextButton(onClick = { backDismissRequested = false }) { Text("계속") }
        },
      )
    }
  }
}
