package xyz.brinotro.ouimot.app.session

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.ui.CapsuleProgress
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalMedia
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.LocalSpeaker
import xyz.brinotro.ouimot.app.ui.ProgressView
import xyz.brinotro.ouimot.app.ui.RoundButton
import xyz.brinotro.ouimot.app.ui.Speaker
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.pressable
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.app.ui.rememberSpeaker
import xyz.brinotro.ouimot.app.ui.symbolSize

/** 练习会话页；打开失败时说明原因。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SessionScreen(extraNewWords: Int, onlyWordIds: List<String>? = null, onClose: () -> Unit) {
    val app = LocalApp.current
    // Without services there is nothing to open a session with, so the screen returns and draws
    // nothing at all, not even the close button.
    val services = app.services ?: return

    val context = LocalContext.current
    val palette = LocalPalette.current
    val speaker = rememberSpeaker()
    val keys = remember { AccentKeys() }
    val scope = rememberCoroutineScope()
    // The model stays in a MutableState and not only a delegated var, because the close action
    // gets the state itself and reads whatever session is current when it runs.
    val modelState = remember { mutableStateOf<SessionModel?>(null) }
    var model by modelState
    var problem by remember { mutableStateOf<String?>(null) }

    // 会话模型在协程里打开，界面先上。
    fun start(extra: Int, preview: String? = null) {
        // Runs on the composition's scope, so a pending open is cancelled when the screen leaves;
        // clearing problem first hides an earlier error while the new attempt runs.
        scope.launch {
            problem = null
            try {
                val settings = SessionSettings.of(context)
                // A preview plan is only built when a preview string is given, and on the IO
                // dispatcher; a null preview gives a null plan, so the normal path with extra new
                // words and the optional word filter is used.
                val plan = preview?.let { withContext(Dispatchers.IO) { SessionPreview.plan(it, services) } }
                // model is assigned only after open succeeds, so a failed open leaves any earlier
                // session on screen untouched.
                model = if (plan != null) {
                    SessionModel.open(services, settings, plan)
                } else {
                    SessionModel.open(services, settings, extra, onlyWordIds)
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Cancellation is rethrown above so that leaving the screen stops the launch. Any
                // other failure is shown on screen, in the Unavailable view when no session is open,
                // falling back to toString when there is no message.
                problem = e.message ?: e.toString()
            }
        }
    }

    // The null check keeps a model that already exists from being replaced when this effect runs
    // again.
    LaunchedEffect(Unit) {
        if (model == null) start(extraNewWords, SessionPreview.requested(context))
    }

    // Built again on every recomposition; it gets modelState rather than its value, so the current
    // session is read at the moment the user closes.
    val close = SessionCloseAction(speaker, onClose, modelState)
    BackHandler { close() }
    // Speech is stopped whenever the screen leaves composition, not only through the close action.
    DisposableEffect(Unit) { onDispose { speaker.stop() } }

    val talkBack = talkBackOn()
    val reduced = reduceMotion()
    // pending runs from 0 to 1 and shows how far the wait after a right answer has got; the
    // toolbar adds it to the progress bar.
    val pending = remember { Animatable(0f) }
    var pendingRuns by remember { mutableStateOf(false) }
    val current = model
    // A new card resets the wait to empty and marks it as not running, so the toolbar does not
    // animate a bar left over from the last card.
    LaunchedEffect(current?.card?.id) {
        pending.snapTo(0f)
        pendingRuns = false
    }
    // Keyed on both stage and card id, so the wait restarts for each card that reaches the correct
    // stage. With TalkBack on the bar stays at 0, so a screen reader user does not see a timed
    // fill.
    LaunchedEffect(current?.stage, current?.card?.id) {
        val m = current ?: return@LaunchedEffect
        val card = m.card ?: return@LaunchedEffect
        if (m.stage != SessionModel.Stage.correct || talkBack) return@LaunchedEffect
        pending.snapTo(0f)
        pendingRuns = true
        // The fill lasts rightAnswerWait seconds for the card kind, turned into milliseconds: a
        // wait of 1.5 gives a 1500 ms linear tween. With reduced motion the bar jumps straight to
        // full.
        if (!reduced) pending.animateTo(1f, tween((rightAnswerWait(card.kind) * 1000.0).toInt(), easing = LinearEasing))
        else pending.snapTo(1f)
    }

    // Cards and their children read media and the speaker from these locals instead of getting
    // them as parameters.
    CompositionLocalProvider(LocalMedia provides services.media, LocalSpeaker provides speaker) {
        Column(Modifier.fillMaxSize().background(palette.page).statusBarsPadding().imePadding()) {
            // pending is passed as a lambda, so its value is read inside the toolbar as the
            // animation runs, not here.
            Toolbar(current, { pending.value }, pendingRuns, close)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // An open session wins over an error, and an error wins over the spinner; the
                // spinner only shows while no model and no problem exist.
                if (current != null)
                    Cards(
                        model = current,
                        accents = keys,
                        reduced = reduced,
                        offersMore = onlyWordIds == null,
                        done = close,
                        more = { start(5) },
                    )
                else if (problem != null) Unavailable("打不开今天的学习", problem ?: "")
                else ProgressView(Modifier.align(Alignment.Center))
            }
            // A save that failed leaves the card up; say why, so 继续 can be tried again.
            current?.failure?.takeIf { !current.finished }?.let { Txt("没能保存：$it", IosTextStyle.footnote, palette.bad, modifier = Modifier.padding(horizontal = Space.page)) }
            // Shown only beside an open session, e.g. when asking for five more cards fails after
            // a finished round, since that failure leaves the old model in place.
            if (current != null) problem?.let { Txt("没能打开：$it", IosTextStyle.footnote, palette.bad, modifier = Modifier.padding(horizontal = Space.page)) }
            // 字母行只给当前输入框用，随键盘一起出现。
            if (keys.target != null && WindowInsets.isImeVisible) AccentRow({ letter: String -> keys.target?.invoke(letter) })
        }
    }
}

/**
 * Starts from the current touch exploration state and follows changes through a listener; with no
 * AccessibilityManager it stays false.
 */
@Composable
fun talkBackOn(): Boolean {
    val context = LocalContext.current
    val am = remember { context.getSystemService(AccessibilityManager::class.java) }
    var on by remember { mutableStateOf(am?.isTouchExplorationEnabled == true) }
    DisposableEffect(am) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { on = it }
        am?.addTouchExplorationStateChangeListener(listener)
        TalkBackDisposable(am, listener)
    }
    return on
}

@Composable
fun rememberAutoplay(): Boolean {
    val context = LocalContext.current
    // Read once per composition from the "ouimot" preferences, defaulting to true; a change to the
    // setting is not seen until this leaves composition.
    return remember { context.getSharedPreferences("ouimot", Context.MODE_PRIVATE).getBoolean("autoplay", true) }
}

@Composable
private fun Cards(model: SessionModel, accents: AccentKeys, reduced: Boolean, offersMore: Boolean, done: () -> Unit, more: () -> Unit) {
    val card = model.card
    val material = model.material
    // A finished session shows the summary even if a card is still set; a card needs its material
    // too, or nothing is shown.
    val showing: Showing = when {
        model.finished -> Showing.Summary
        card != null && material != null -> Showing.Card(card, material)
        else -> Showing.Nothing
    }
    val density = LocalDensity.current
    // The leaving card slides 40 dp to the left, turned into whole pixels for the slide offset.
    val shift = with(density) { 40.dp.roundToPx() }
    AnimatedContent(
        targetState = showing, modifier = Modifier.fillMaxSize(), label = "cards",
        transitionSpec = {
            val exit = if (!reduced) {
                val spec = tween<Float>(Style.Motion.millis(0.2), easing = Style.Motion.easeIn)
                slideOutHorizontally(tween(Style.Motion.millis(0.2), easing = Style.Motion.easeIn)) { -shift } +
                    scaleOut(spec, targetScale = 0.98f) + fadeOut(spec)
            } else fadeOut(tween(200, easing = Style.Motion.easeInOut))
            val enter = if (targetState is Showing.Summary || reduced) fadeIn(tween(250, easing = Style.Motion.easeOut))
            else EnterTransition.None
            val id = (targetState as? Showing.Card)?.card?.id ?: Int.MAX_VALUE
            ContentTransform(enter, exit, -id.toFloat(), SizeTransform(clip = false))
        },
        // 按卡片身份切换。
        contentKey = { (it as? Showing.Card)?.card?.id ?: it },
    ) { shown ->
        when (shown) {
            is Showing.Card ->
                if (shown.card.setWords != null) SetCardView(model, shown.card, shown.material, accents)
                else CardView(model, shown.card, shown.material, accents)
            // The summary gets offersMore, which is false when the session was limited to given
            // word ids, and the start(5) callback for more cards.
            Showing.Summary -> SessionSummary(model, offersMore, done, more)
            Showing.Nothing -> Box(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun Toolbar(model: SessionModel?, pending: () -> Float, pendingRuns: Boolean, close: () -> Unit) {
    val palette = LocalPalette.current
    Layout(
        content = {
            RoundButton("close", description = "关闭", onClick = close)
            if (model != null && !model.finished) {
                // total is at least 1, so an empty session cannot divide by zero. With done 3 and
                // remaining 7 the bar shows 0.3.
                val total = max(model.done + model.remaining, 1).toDouble()
                CapsuleProgress(
                    model.done / total,
                    Modifier.semantics {
                        contentDescription = "已完成 ${model.done} 张，还剩大约 ${model.remaining} 张"
                    },
                    if (model.stage == SessionModel.Stage.correct) pending().toDouble() / total else 0.0,
                    height = 7.dp,
                    animated = pendingRuns,
                )
                MentalSwitch(model.mentalSpelling, Modifier) { model.setMentalSpelling(!model.mentalSpelling) }
            } else if (model != null) {
                Txt("小结", IosTextStyle.headline, palette.label)
            }
        },
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = Space.page),
        measurePolicy = remember {
            // 关闭按钮靠左、末项靠右，中间一项在整条上居中。
            MeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val leading = measurables.first().measure(loose)
                // The third child exists only during a running session; while finished, 小结 is the
                // second child and is centred as the middle.
                val trailing = measurables.getOrNull(2)?.measure(loose)
                // Both sides are reserved at the wider side's width, so the middle stays centred
                // on the whole bar without overlapping. With maxWidth 360, close 44 and switch 90,
                // side is 90 and the middle gets at most 180.
                val side = max(leading.width, trailing?.width ?: 0)
                val middle = measurables.getOrNull(1)
                    ?.measure(loose.copy(maxWidth = max(loose.maxWidth - 2 * side, 0)))
                // The layout takes the full given size, 56 dp high from the modifier, and centres
                // every child vertically.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    leading.placeRelative(0, (constraints.maxHeight - leading.height) / 2)
                    middle?.let {
                        // The middle child is centred on the whole bar width, not on the space
                        // left between the sides.
                        it.placeRelative((constraints.maxWidth - it.width) / 2, (constraints.maxHeight - it.height) / 2)
                    }
                    trailing?.let {
                        // The trailing child is placed flush against the right end, where the
                        // bar's horizontal padding stops.
                        it.placeRelative(constraints.maxWidth - it.width, (constraints.maxHeight - it.height) / 2)
                    }
                }
            }
        },
    )
}

/** 拼写方式开关：心里拼写/打字。 */
@Composable private fun MentalSwitch(on: Boolean, modifier: Modifier, toggle: () -> Unit) {
    val palette = LocalPalette.current
    Row(
        modifier.height(48.dp).pressable(onClick = toggle).semantics {
            contentDescription = "拼写方式"
            stateDescription = if (on) "默拼，自己判断对错" else "打字"
        }
            .shadow(
                10.dp, CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.06f),
                spotColor = Color.Black.copy(alpha = 0.1f),
            )
            .background(palette.chrome, CircleShape)
            .padding(horizontal = Space.m),
        horizontalArrangement = Arrangement.spacedBy(Space.xxs + 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SfSymbol(if (on) "brain.head.profile" else "keyboard", size = symbolSize(IosTextStyle.subheadline), color = palette.label)
        Txt(if (on) "默拼" else "打字", IosTextStyle.subheadline, palette.label, FontWeight.Medium)
    }
}

/**
 * Fills the space it is given and centres an icon, a bold title and a secondary description; the
 * screen uses it only when no session could be opened.
 */
@Composable private fun Unavailable(title: String, description: String) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxSize().padding(Space.xl), verticalArrangement = Arrangement.spacedBy(Space.s, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally) {
        SfSymbol("exclamationmark.triangle", size = 52.sp, color = palette.secondary, weight = FontWeight.Normal)
        Txt(title, IosTextStyle.title2, palette.label, FontWeight.Bold, align = TextAlign.Center)
        Txt(description, IosTextStyle.subheadline, palette.secondary, align = TextAlign.Center)
    }
}

/** Keeps the answer on screen, stops speech, then lets the host close the session. */
fun sessionScreenClose(speaker: Speaker, onClose: () -> Unit, model: MutableState<SessionModel?>) {
    model.value?.keepAnswerBeforeClosing()
    speaker.stop()
    onClose()
}
