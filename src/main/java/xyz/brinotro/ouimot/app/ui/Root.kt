/*
 * Root draws the app's top level. It publishes the app model, its media service and one overlay
 * host through composition locals, then draws according to the app's phase. Once the phase is
 * Ready, it shows the selected tab's navigation stack, a floating tab bar, the study-session
 * cover, a notice alert, the update prompt and an onboarding cover. The overlay layer is drawn
 * last, on top of all of these. The tab index and the three per-tab navigators are kept in
 * remembered state, so switching tabs returns to each tab's own stack.
 */
package xyz.brinotro.ouimot.app.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.discover.DiscoverRoot
import xyz.brinotro.ouimot.app.prep.PrepRoot
import xyz.brinotro.ouimot.app.session.SessionScreen
import xyz.brinotro.ouimot.app.settings.OnboardingView
import xyz.brinotro.ouimot.app.today.TodayView
import xyz.brinotro.ouimot.app.update.UpdatePrompt

/** The app model the screens read. */
val LocalApp = staticCompositionLocalOf<AppModel> { error("no app model here") }

/** Root: bar, tabs, and the full-screen study Cover. */
@Composable fun Root(app: AppModel) {
    val palette = LocalPalette.current
    // The selected tab index is saved with rememberSaveable. Index 0 is Today, 1 is Discover and
    // any other value is Prep.
    val tabs = rememberSaveable { mutableStateOf(0) }
    // These navigators are only remembered, not saved, so they start fresh whenever the
    // composition is rebuilt. The tab index indexes into this list, so it must stay within 0..2.
    val paths = remember { List(3) { Navigator() } } // tab views keep their stacks
    // This copy is seeded once from app.onboarded. The onboarding callback sets both, and this
    // copy is what decides whether the bar and the onboarding cover show.
    val onboarded = remember { mutableStateOf(app.onboarded) }
    val host = remember { OverlayHost() }
    CompositionLocalProvider(
        LocalApp provides app,
        LocalMedia provides app.services?.media,
        LocalOverlayHost provides host,
    ) {
        Box(Modifier.fillMaxSize().background(palette.page)) {
        when (val phase = app.phase) {
            AppModel.Phase.Starting -> { /* a beat of nothing */ }
            is AppModel.Phase.Failed -> Message("打不开", phase.message)
            is AppModel.Phase.Ready -> {
                val path = paths[tabs.value]
                // While a session is open (studying is non-null), before onboarding, or while any
                // covering overlay is counted, the tab bar is not composed at all.
                val barHidden = app.studying != null
                    || !onboarded.value || Overlays.covers > 0
                // Anything drawn above the tabs hides them from accessibility.
                val underOverlay = barHidden || Overlays.open > 0
                // Keyed by tab so each tab composes with its own stack.
                key(tabs.value) {
                // An empty clearAndSetSemantics block removes the tab content's semantics, so
                // screen readers skip it while something sits above it.
                Box(
                    if (underOverlay) Modifier.fillMaxSize().clearAndSetSemantics {}
                    else Modifier.fillMaxSize()
                ) {
                CompositionLocalProvider(
                    LocalTabBarClearance provides TabBarClearance,
                    LocalUnderOverlay provides underOverlay,
                ) {
                NavStack(path) {
                    when (tabs.value) {
                        0 -> TodayView()
                        1 -> DiscoverRoot()
                        else -> PrepRoot()
                    }
                }
                }
                }
                }
                // Tapping the tab that is already selected pops its stack to the root, and tapping
                // another tab switches to it. The dark style applies only on Discover at stack
                // depth 0 when app.tabBarOnDark is set.
                if (!barHidden) {
                    FloatingTabBar(
                        selected = tabs.value,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .padding(bottom = Space.xs)
                            .then(if (underOverlay) Modifier.clearAndSetSemantics {} else Modifier),
                        onDark = tabs.value == 1 && path.depth == 0 && app.tabBarOnDark,
                        onSelect = { i ->
                            if (i == tabs.value) paths[i].popToRoot() else tabs.value = i
                        },
                    )
                }
                // Dismissing the cover and closing the session run the same steps: both clear
                // studying and studyingOnly and then call dataChanged. The ?: 0 supplies an
                // argument whenever studying is null.
                Cover(
                    app.studying != null,
                    onDismiss = { app.studying = null; app.studyingOnly = null; app.dataChanged() },
                ) {
                    SessionScreen(
                        app.studying ?: 0, app.studyingOnly,
                        onClose = { app.studying = null; app.studyingOnly = null; app.dataChanged() },
                    )
                }
                // The alert shows while notice is non-null, and its single action clears notice.
                Alert(
                    app.notice != null, "账号已删除", app.notice ?: "",
                    listOf(DialogAction("好")), { app.notice = null },
                )
                UpdatePrompt()
                // Onboarding: dismissing it sends the app to the background.
                val curtainContext = LocalContext.current as? Activity
                // Dismissing onboarding moves the whole task to the background instead of closing
                // the cover. If the context is not an Activity, dismissing does nothing. Finishing
                // onboarding sets opensSession and onboarded on the model, then sets the local
                // flag.
                Cover(!onboarded.value, onDismiss = { curtainContext?.moveTaskToBack(true) }) {
                OnboardingView {
                    app.opensSession = true
                    app.onboarded = true
                    onboarded.value = true
                }
                }
            }
        }
        // The sheet layer: sheets and covers render above everything else.
        OverlayLayer(host)
        }
    }
}

/**
 * Message shows a bold title above smaller secondary text, centred on the page and separated by
 * Space.xs. Root uses it for the Failed phase, passing the failure message as the text.
 */
@Composable
fun Message(title: String, text: String) {
    val palette = LocalPalette.current
    Column(
        Modifier.fillMaxSize().padding(Space.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Txt(title, 22.sp, palette.label, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(Space.xs))
        Txt(text, 16.sp, palette.secondary, align = TextAlign.Center)
    }
}
