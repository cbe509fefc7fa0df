/*
 * Shows a first-run flow as a three-page horizontal pager: a welcome page with feature lines that
 * animate in, a pace picker, and a page explaining why review feels effortful. OnboardingView owns
 * the shared state: the pager state, the chosen pace and a working flag. Each page receives only
 * the values or callbacks it needs. The bottom button advances the pager one page at a time, and
 * on the last page it hands the model, done, the services and the pace state to finishOnboarding.
 * Several animations check reduceMotion and then fade or stay still instead of moving.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.Elevation
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.SensoryFeedback
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Symbol
import xyz.brinotro.ouimot.app.ui.SymbolTile
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.elevation
import xyz.brinotro.ouimot.app.ui.hairline
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localFonts
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.pressFeel
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.core.Pace

/** First run: welcome, pace choice, and a note on why the method feels effortful. */
@Composable
fun OnboardingView(done: () -> Unit) {
    val model = localApp.current
    val palette = localPalette.current
    // The page count of 3 has to match the three branches of the when below, the count passed to
    // PageDots and the check that page 2 is last, so change all of them together.
    val pagerState = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()
    // The state object is kept alongside the delegated var because finishOnboarding receives
    // choiceState itself rather than a snapshot of the pace. rememberSaveable keeps the choice
    // across configuration changes.
    val choiceState = rememberSaveable { mutableStateOf(Pace.standard) }
    var choice by choiceState
    // Disables the button once finishing starts, so a second tap cannot launch finishOnboarding
    // again. Nothing in this view sets it back to false.
    var working by remember { mutableStateOf(false) }

    // The navigation-bar inset is added to the button's bottom padding so the button sits above
    // the system bar.
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Drives both the back handler and the button label, so both follow the pager as it settles on
    // a page.
    val page = pagerState.currentPage

    // System back steps to the previous page instead of leaving onboarding.
    BackHandler(enabled = page > 0) {
        // The page scroll functions are suspending, so they run in the composition-bound scope
        // rather than directly in the callback.
        scope.launch { scrollToPreviousPage(pagerState) }
    }

    Column(
        Modifier.fillMaxSize().background(palette.page),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the pager all the height left over after the button, which keeps the
        // button pinned to the bottom.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // The pager may compose a neighbouring page before it is current, so Effort gets an
            // explicit shown flag and can start its pulse only once page 2 is actually current.
            HorizontalPager(pagerState, Modifier.fillMaxSize()) { pageIndex ->
                when (pageIndex) {
                    0 -> Welcome()
                    // The pace is hoisted: PaceChoice only reports a pick, and the write to choice
                    // recomposes the options with the new selection.
                    1 -> PaceChoice(choice) { choice = it }
                    else -> Effort(shown = pagerState.currentPage == 2)
                }
            }
            // Overlaid on the bottom centre of the pager area. The count must match pageCount.
            PageDots(
                current = pagerState.currentPage,
                count = 3,
                Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
            )
        }

        val last = page == 2
        // Side insets of l + xxs; the bottom clears the navigation bar.
        PrimaryButton(
            if (last) "开始学第一个词" else "下一步",
            Modifier.padding(
                start = Space.l + Space.xxs, top = Space.xs,
                end = Space.l + Space.xxs, bottom = Space.l + bottom,
            ),
            enabled = !working,
        ) {
            // Off the last page the button only scrolls. On the last page it acts only when
            // model.services is non-null; if services are null the tap does nothing and working
            // stays false.
            if (!last) scope.launch { scrollToNextPage(pagerState) }
            else model.services?.let {
                working = true
                scope.launch { finishOnboarding(model, done, it, choiceState) }
            }
        }
    }
}

/**
 * Decorative page indicator. Its semantics are cleared so screen readers skip it.
 */
@Composable
private fun PageDots(current: Int, count: Int, modifier: Modifier) {
    val palette = localPalette.current
    Row(
        modifier
            .background(palette.label.copy(alpha = 0.012f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 9.dp)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until count) {
            // fill animates between 0 and 1 and is used as the lerp fraction. At 0 a dot uses the
            // label colour at 25% alpha, at 1 it is white, and halfway through the tween it is the
            // even blend.
            val active = i == current
            // The active dot blends to white.
            val fill by animateFloatAsState(
                if (active) 1f else 0f,
                animationSpec = tween(Style.Motion.millis(0.20), 0),
                label = "dot",
            )
            Box(
                Modifier.size(8.dp).background(
                    lerp(palette.label.copy(0.25f), Color.White, fill),
                    CircleShape,
                )
            )
        }
    }
}

@Composable
private fun Welcome() {
    val palette = localPalette.current
    // The page draws under the status bar, so its top padding is the status-bar height.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Scrolls rather than clips on small screens with large text.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = Space.xl, top = top, end = Space.xl, bottom = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.xl),
    ) {
        Spacer(Modifier.height(40.dp))
        AppMark()
        Txt("微墨", IosTextStyle.largeTitle, palette.label, FontWeight.Bold)
        // Three feature lines, staggered in by their order.
        Column(
            Modifier.widthIn(max = 520.dp).padding(horizontal = Space.s),
            verticalArrangement = Arrangement.spacedBy(Space.l),
        ) {
            // The order values 0, 1 and 2 become start delays of 250, 370 and 490 ms in Feature.
            Feature("photo_library", "7,000 个法语词", "配图、发音和例句。", 0)
            Feature("calendar_clock", "每天学一点", "app 安排什么时候复习。", 1)
            Feature("graduationcap", "TCF Canada", "之后还有 TCF Canada 的备考练习。", 2)
        }
        Spacer(Modifier.height(56.dp))
    }
}

@Composable
private fun PaceChoice(pace: Pace, choose: (Pace) -> Unit) {
    val palette = localPalette.current
    // Unlike Welcome, this page also adds Space.xl below the status-bar inset.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    SensoryFeedback(Style.Haptic.choose, pace)
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = Space.l + Space.xxs, top = top + Space.xl,
                end = Space.l + Space.xxs, bottom = Space.xxl,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.l),
    ) {
        Column(
            Modifier.padding(bottom = Space.xxs),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Space.xs),
        ) {
            Txt("每天学多少", IosTextStyle.largeTitle, palette.label, FontWeight.Bold,
                align = TextAlign.Center)
            Txt(
                "以后随时可以在设置里改。",
                IosTextStyle.subheadline, palette.secondary,
                align = TextAlign.Center,
            )
        }
        Column(
            Modifier.widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            // Pace.entries lists every constant in declaration order. Each one gets a row, and
            // exactly one row is marked chosen: the one equal to the current pace.
            for (option in Pace.entries) {
                PaceOption(option, chosen = option == pace) { choose(option) }
            }
        }
        // How the first three paces budget the day.
        Prose(
            "前三档选的是每天的时间：复习多的日子，新词会自动少一些。",
            IosTextStyle.footnote, palette.secondary, align = TextAlign.Center,
        )
    }
}

@Composable
private fun PaceOption(pace: Pace, chosen: Boolean, onClick: () -> Unit) {
    val palette = localPalette.current
    val shape = RoundedCornerShape(Corner.card)
    // A dedicated interaction source lets the pressed state drive pressFeel, while indication =
    // null removes the default ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Role.RadioButton together with the selected semantics lets accessibility services announce
    // each row as one option of a single choice. The background is drawn before the border, so the
    // 2dp accent border or the hairline paints over the fill.
    Row(
        Modifier.fillMaxWidth()
            .pressFeel(pressed)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics { selected = chosen }
            .background(palette.surface, shape)
            .then(
                if (chosen) Modifier.border(2.dp, palette.accent, shape)
                else Modifier.hairline(shape)
            )
            .padding(Space.m),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Symbol, tint and name come from SettingsView, so these options look the same as they do
        // in settings.
        SymbolTile(SettingsView.symbol(pace), SettingsView.tint(pace, palette.system), 38.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
            Txt(SettingsView.name(pace), IosTextStyle.headline, palette.label)
            Prose(OnboardingText.detail(pace), IosTextStyle.subheadline, palette.secondary)
        }
        Symbol(
            if (chosen) "check_circle" else "radio_button_unchecked", 26.sp,
            if (chosen) palette.accent else palette.tertiary,
            chosen, weight = FontWeight.Normal,
        )
    }
}

@Composable
private fun Effort(shown: Boolean) {
    val palette = localPalette.current
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // There is no bottom padding here. The trailing 56dp spacer supplies the bottom space instead.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = Space.xl, top = top, end = Space.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.l),
    ) {
        Spacer(Modifier.height(60.dp))
        EffortMark(shown)
        Prose(
            "觉得吃力，是方法在起作用",
            IosTextStyle.title, palette.label,
            fontWeight = FontWeight.Bold, align = TextAlign.Center, grow = true,
        )
        // Why spaced, interleaved review feels effortful.
        Prose(
            "这里不让你连着刷同一个词。\n隔一会儿、隔几天再考你，会觉得快忘了、想得费劲。\n研究一再表明：这样记得最久。",
            IosTextStyle.body, palette.secondary, align = TextAlign.Center, size = 25.3.sp,
        )
        Spacer(Modifier.height(56.dp))
    }
}

/** One feature line that fades and rises in, staggered by [order]. Reduce Motion makes it a
 *  plain 0.2s fade. */
@Composable
private fun Feature(symbol: String, title: String, text: String, order: Int) {
    // The Row merges its children's semantics, so the title and text are read as one item. Only
    // the drawing layer animates, so the layout never shifts while the lines appear.
    val palette = localPalette.current
    val reduceMotion = reduceMotion()
    // 0 → 1, mapped to opacity and a 14dp rise.
    val t = remember { Animatable(0f) }
    // 250ms plus 120ms per line, then a spring.
    LaunchedEffect(Unit) {
        if (reduceMotion) {
            t.animateTo(1f, tween(200, easing = Style.Motion.easeOut))
        } else {
            delay(250L + order * 120)
            t.animateTo(1f, Style.Motion.spring(0.6, 0.2))
        }
    }
    // translationY is in pixels, so the 14dp rise is converted with the current density.
    val rise = with(LocalDensity.current) { 14.dp.toPx() }
    Row(
        Modifier.fillMaxWidth().semantics(true) { }
            .graphicsLayer {
                // The alpha is clamped because a spring can overshoot past 1. translationY is not
                // clamped and can briefly go slightly negative. For example, at t = 0.5 the line
                // is half opaque and 7dp below its rest position.
                alpha = t.value.coerceIn(0f, 1f)
                // No rise under Reduce Motion.
                translationY = if (reduceMotion) 0f else (1f - t.value) * rise
            },
        horizontalArrangement = Arrangement.spacedBy(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(48.dp), contentAlignment = Alignment.Center) {
            SfSymbolOrMaterial(symbol, 40.sp, palette.accent)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, IosTextStyle.headline, palette.label)
            Prose(text, IosTextStyle.subheadline, palette.secondary)
        }
    }
}

/** The SF Symbol for "graduationcap"; a material symbol for every other name. */
@Composable
private fun SfSymbolOrMaterial(name: String, size: androidx.compose.ui.unit.TextUnit, color: Color) {
    if (name == "graduationcap") SfSymbol(name, size, color, weight = FontWeight.Normal)
    else Symbol(name, size, color, false, weight = FontWeight.Normal)
}

@Composable
private fun AppMark() {
    val density = LocalDensity.current
    // A 112dp mark that grows with the font scale, capped at 160%.
    val side = 112.dp * minOf(density.fontScale, 1.6f)
    val shape = RoundedCornerShape(side * 0.23f)
    // The elevation and the gradient use the same rounded shape, so the shadow follows the tile's
    // outline.
    Box(
        Modifier.size(side).clearAndSetSemantics { }
            .elevation(Elevation.lifted, shape, Color.Transparent)
            .background(Brush.verticalGradient(listOf(Color(0.20f, 0.42f, 0.78f), Color(0.10f, 0.27f, 0.58f))), shape),
        contentAlignment = Alignment.Center,
    ) {
        Txt(
            "oui", (side.value * 0.36f).sp, Color.White, FontWeight.SemiBold,
            family = localFonts.current.serif, maxLines = 1,
        )
    }
}

@Composable
private fun EffortMark(shown: Boolean) {
    val palette = localPalette.current
    // Starts at rest (scale 1). Any change of shown cancels a running pulse and restarts the
    // effect. When shown becomes false the effect returns at once and leaves the scale wherever it
    // was.
    val effectScale = remember { Animatable(1f) }
    val reduceMotion = reduceMotion()
    // Pulses once when the page is shown; no pulse under Reduce Motion.
    LaunchedEffect(shown) {
        if (!shown || reduceMotion) return@LaunchedEffect
        // 160ms up, then a spring back to rest.
        effectScale.animateTo(1.14f, tween(160, easing = Style.Motion.easeOut))
        effectScale.animateTo(1f, Style.Motion.spring(0.4, 0.45))
    }
    Box(
        Modifier.size(132.dp)
            .background(palette.memory.copy(alpha = 0.11f), CircleShape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The scale is applied in graphicsLayer, so only drawing grows: the 132dp circle keeps its
        // layout size. Reading the value inside the layer lambda updates the drawing each frame
        // without recomposing.
        SfSymbol(
            "brain.head.profile", 76.sp, palette.memory,
            modifier = Modifier.graphicsLayer { scaleX = effectScale.value; scaleY = effectScale.value },
            weight = FontWeight.Normal,
        )
    }
}
