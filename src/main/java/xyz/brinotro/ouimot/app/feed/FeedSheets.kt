/*
 * Presents modal layers (a draggable sheet with detents, a word sheet built on it, a full-screen
 * cover and a popup menu) and lets each ask for light or dark system bar icons. Each presenter
 * keeps a local `shown` flag apart from the caller's `visible` or `expanded` flag. The layer
 * appears when the caller's flag turns true, animates out when it turns false, and is only removed
 * from composition once that exit animation completes. All of them draw through Overlay and
 * install a BackHandler that is active only while they are open. FeedSheet and FeedCover also
 * register icon preferences through SystemBarIcons.
 */
package xyz.brinotro.ouimot.app.feed

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.library.WordRoute
import xyz.brinotro.ouimot.app.ui.Anchor
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.NavStack
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.Overlay
import xyz.brinotro.ouimot.app.ui.Overlays
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.app.ui.symbolSize
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Registers this caller's icon preference with BarIcons for the hosting Activity's window, for as
 * long as the caller stays composed; lightNavigation is handed to BarIcons as given, including
 * null.
 */
@Composable
fun SystemBarIcons(lightStatus: Boolean, lightNavigation: Boolean?) {
    val view = LocalView.current
    // A preview has no real window, so nothing is registered.
    if (view.isInEditMode) {
        return
    }
    // The palette currently on display decides whether icons may be light at all.
    val dark = LocalPalette.current.isDark
    // A context that is not itself an Activity, such as a wrapper around one, yields no window,
    // and the call registers nothing.
    val window = (view.context as? Activity)?.window ?: return
    // One request per caller, registered for as long as the caller is on screen.
    val request = remember { BarIcons.Request(lightStatus, lightNavigation, dark) }
    // Keyed on the window, so if the window changes the request moves from the old one to the new
    // one.
    DisposableEffect(window) {
        BarIcons.add(window, request)
        onDispose {
            BarIcons.remove(window, request)
        }
    }
    // Runs after every successful composition, but re-applies icons only when one of the three
    // values actually differs from what the request holds.
    SideEffect {
        if (request.lightStatus != lightStatus ||
            request.lightNavigation != lightNavigation ||
            request.dark != dark
        ) {
            request.lightStatus = lightStatus
            request.lightNavigation = lightNavigation
            request.dark = dark
            BarIcons.apply(window, dark)
        }
    }
}

/**
 * Light status icons, with the navigation preference left null.
 */
@Composable
fun LightStatusBarIcons() = SystemBarIcons(lightStatus = true, lightNavigation = null)

// A modal sheet that rests on its detents; it can be dragged by the grabber or through the
// nested scroll of its content, and settles on release.
@Composable
fun FeedSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    detents: List<Detent> = listOf(Detent.large),
    background: Color = LocalPalette.current.page,
    content: @Composable () -> Unit,
) {
    // Set true from an effect, so the first composition with visible true still returns early and
    // the sheet appears one frame later; it is set false only when the close animation finishes.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(visible) { if (visible) shown = true }
    // Read by gesture handlers that outlive a single composition.
    val visibleState = rememberUpdatedState(visible)
    // The state remembered below sits after this return, so it is dropped while the sheet is
    // closed and a reopened sheet starts again from top 0 and the first detent.
    if (!shown) return

    val palette = LocalPalette.current
    val reduceMotion = reduceMotion()
    val scope = rememberCoroutineScope()
    // Visible height of the sheet, in pixels.
    var top by remember { mutableFloatStateOf(0f) }
    // The single animation that writes top; moveTo and drag cancel it, so only one writer moves
    // the sheet at a time.
    var job by remember { mutableStateOf<Job?>(null) }
    // Height of the sheet when fully raised, in pixels.
    var maxTop by remember { mutableFloatStateOf(Float.MAX_VALUE) }
    // Null while the sheet is being dragged.
    var detent by remember { mutableStateOf<Detent?>(detents.first()) }
    // One pixel of tolerance lets a spring that ends a fraction short still count as fully raised.
    val atTop = top >= maxTop - 1f

    // If the job is cancelled, for example by a drag or a reopen, animate throws and then is
    // skipped, so a close interrupted by reopening never sets shown to false.
    fun moveTo(target: Float, spec: AnimationSpec<Float>, then: () -> Unit = {}) {
        job?.cancel()
        job = scope.launch {
            animate(top, target, animationSpec = spec) { value, _ -> top = value }
            then()
        }
    }

    Overlay {
        // Disabled while closing, so a back press during the exit animation goes to whatever is
        // underneath.
        BackHandler(visible) { onDismiss() }
        // Dark status icons are requested only with a light palette and the sheet fully raised;
        // navigation icons follow the palette alone.
        SystemBarIcons(lightStatus = palette.isDark || !atTop, lightNavigation = palette.isDark)
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            val full = with(density) { maxHeight.toPx() }
            // For example, full 2400 px, a 100 px status bar and Space.xs of 12 px give maxTop
            // 2288, and medium is 1200.
            maxTop = full - WindowInsets.statusBars.getTop(density) - with(density) { Space.xs.toPx() }
            val medium = full * 0.5f

            // Every detent other than large rests at half the screen height.
            fun height(which: Detent): Float = if (which == Detent.large) maxTop else medium

            // With detents medium and large this gives heights 1200 and 2288, so lowest is 1200
            // and highest is 2288.
            val heights = detents.map { height(it) }
            val lowest = heights.min()
            val highest = heights.max()

            // Picks a resting height from the release velocity and position, or dismisses.
            fun settle(velocity: Float) {
                // Once dismissal has been requested, visible is false and later releases are
                // ignored.
                if (!visibleState.value) return
                val current = top
                val target = when {
                    // && binds tighter than ||: a downward fling above 1500 px/s at or below the
                    // lowest detent dismisses, and so does any release under 75% of it, e.g. below
                    // 900 when lowest is 1200.
                    velocity > 1500f && current <= lowest + 1f || current < 0.75f * lowest -> 0f
                    // A fast upward fling goes to the next detent above, e.g. from 1500 to 2288;
                    // with none above it goes to the highest.
                    velocity < -800f -> heights.filter { it > current + 1f }.minOrNull() ?: highest
                    // A fast downward fling goes to the next detent below, e.g. from 2000 to 1200;
                    // the last branch picks whichever detent is nearest.
                    velocity > 800f -> heights.filter { it < current - 1f }.maxOrNull() ?: lowest
                    else -> heights.minBy { abs(it - current) }
                }
                // No animation starts here; the slide out comes from the effect below once the
                // caller turns visible false.
                if (target == 0f) {
                    onDismiss()
                    return
                }
                // Exact equality holds because target was taken from the heights produced by this
                // same height function.
                val next = detents.first { height(it) == target }
                detent = next
                moveTo(target, Style.Motion.spring(0.35, 0.0))
            }

            // A positive delta (finger moving down) lowers the sheet, and the result is clamped to
            // 0..highest; a null detent marks a drag in progress for onPreFling.
            fun drag(delta: Float) {
                if (!visibleState.value) return
                job?.cancel()
                detent = null
                top = (top - delta).coerceIn(0f, highest)
            }

            // Also keyed on medium and maxTop, so a size change re-animates to the current
            // detent's new height.
            LaunchedEffect(visible, medium, maxTop) {
                if (visible) {
                    val target = detent ?: detents.first()
                    detent = target
                    moveTo(height(target), Style.Motion.or(Style.Motion.spring(0.45, 0.0), reduceMotion))
                } else {
                    moveTo(0f, tween(260, easing = Style.Motion.easeIn)) { shown = false }
                }
            }

            // Rebuilt only when the height values change, since the list compares by content, and
            // drag and settle capture lowest and highest.
            val connection = remember(heights) {
                object : NestedScrollConnection {
                    // Raise the sheet before the content scrolls up.
                    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                        // Only upward scroll below the highest detent is taken first; e.g. top
                        // 2200 with available -150 raises to 2288 and reports -88 consumed,
                        // leaving -62 for the content.
                        if (available.y >= 0f || top >= highest) return Offset.Zero
                        val before = top
                        drag(available.y)
                        return Offset(0f, before - top)
                    }

                    // What the content leaves over when pulled down lowers the sheet.
                    override fun onPostScroll(
                        consumed: Offset,
                        available: Offset,
                        source: NestedScrollSource,
                    ): Offset {
                        // Downward scroll left over after the content reaches its own top lowers
                        // the sheet instead.
                        if (available.y <= 0f) return Offset.Zero
                        val before = top
                        drag(available.y)
                        return Offset(0f, before - top)
                    }

                    /**
                     * A fling settles the sheet only if a drag was in progress; returning all the
                     * velocity then stops the content from flinging too.
                     */
                    override suspend fun onPreFling(available: Velocity): Velocity {
                        if (detent != null) return Velocity.Zero
                        settle(available.y)
                        return available
                    }
                }
            }

            // One detent maps 0..maxTop to 0..1; with several detents medium is 0 and large is 1,
            // e.g. top 1744 gives 544/1088 = 0.5 and a scrim alpha of 0.11.
            val progress = (
                if (detents.size == 1) top / maxTop
                else (top - medium) / max(1f, maxTop - medium)
                ).coerceIn(0f, 1f)
            // The scrim behind the sheet dismisses on tap, without a ripple.
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = progress * 0.22f))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        onDismiss()
                    },
            )

            // With a medium detent the sheet floats as an inset card that flattens as it rises.
            val lift = if (Detent.medium in detents) 1f - progress else 0f
            // At progress 0.5 the card is inset 3 dp with bottom corners of 19 dp; fully raised it
            // is flush with square bottom corners.
            val inset = 6.dp * lift
            val insetPx = with(density) { inset.toPx() }
            val bottomCorner = 38.dp * lift
            val shape = RoundedCornerShape(38.dp, 38.dp, bottomCorner, bottomCorner)
            // The sheet is always laid out at maxTop height and shifted down by maxTop - top, so
            // only its top pixels show; the empty clickable keeps taps on the sheet from reaching
            // the scrim.
            Box(
                Modifier.fillMaxWidth()
                    .height(with(density) { maxTop.toDp() })
                    .align(Alignment.BottomCenter)
                    .graphicsLayer { translationY = maxTop - top }
                    .padding(start = inset, end = inset, bottom = inset)
                    .shadow(
                        elevation = if (lift > 0f) 20.dp else 0.dp,
                        shape = shape,
                        ambientColor = Color.Black.copy(alpha = 0.12f),
                        spotColor = Color.Black.copy(alpha = 0.2f),
                    )
                    .clip(shape)
                    .background(background)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                    .consumeWindowInsets(WindowInsets.statusBars)
                    .nestedScroll(connection),
            ) {
                // Content is sized to the visible height less the bottom inset, so it is
                // re-measured on every drag frame and its bottom stays at the visible edge.
                Box(Modifier.fillMaxWidth().height(with(density) { (top - insetPx).coerceAtLeast(0f).toDp() })) {
                    content()
                }
                // A 24 dp strip drawn over the top of the content that drives drag and settle
                // directly; it restarts its gesture handling when the heights change.
                Box(
                    Modifier.fillMaxWidth().height(24.dp).pointerInput(heights) {
                        val tracker = VelocityTracker()
                        // The grabber moves with the finger, so track the summed drag instead.
                        var y = 0f
                        detectVerticalDragGestures(
                            onDragStart = {
                                tracker.resetTracking()
                                y = 0f
                            },
                            onDragEnd = { settle(tracker.calculateVelocity().y) },
                            onDragCancel = { settle(0f) },
                        ) { change, dragAmount ->
                            change.consume()
                            y += dragAmount
                            // Positions grow downward, so the velocity has the same sign
                            // convention settle expects.
                            tracker.addPosition(change.uptimeMillis, Offset(0f, y))
                            drag(dragAmount)
                        }
                    },
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The grabber bar is drawn only when there is more than one detent to move
                    // between.
                    if (detents.size > 1) {
                        Box(
                            Modifier.padding(top = 5.dp).width(36.dp).height(5.dp)
                                .background(palette.tertiary.copy(alpha = 0.5f), CircleShape),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the word whose id is passed in a sheet with medium and large detents; until the first
 * non-null id arrives it draws nothing.
 */
@Composable
fun WordSheet(wordId: String?, onDismiss: () -> Unit) {
    // Keeps the last word so the sheet can still show it while it closes.
    val shown = remember { arrayOfNulls<String>(1) }
    if (wordId != null) {
        shown[0] = wordId
    }
    val current = shown[0] ?: return

    FeedSheet(
        visible = wordId != null,
        onDismiss = onDismiss,
        detents = listOf(Detent.medium, Detent.large),
    ) {
        // A different word gets a fresh Navigator and nav stack, while the same word keeps its
        // stack across recompositions.
        key(current) {
            val navigator = remember { Navigator() }
            NavStack(navigator) { WordRoute(current).Content() }
        }
    }
}

// A full-screen page that slides up from the bottom and back down on dismiss.
@Composable
fun FeedCover(
    visible: Boolean,
    onDismiss: () -> Unit,
    background: Color,
    lightIcons: Boolean,
    content: @Composable () -> Unit,
) {
    val shown = remember { mutableStateOf(false) }
    // 1 means shifted down one full height (off screen), 0 means in place.
    val offset = remember { Animatable(1f) }
    val reduceMotion = reduceMotion()

    // If visible turns true during the exit, this effect restarts and cancels the exit, so shown
    // stays true.
    LaunchedEffect(visible) {
        if (visible) {
            shown.value = true
            offset.animateTo(0f, Style.Motion.or(Style.Motion.spring(0.45, 0.0), reduceMotion))
        } else if (shown.value) {
            offset.animateTo(1f, tween(
                durationMillis = 260,
                easing = Style.Motion.easeIn,
            ))
            shown.value = false
        }
    }

    // Unlike FeedSheet it also checks visible, so it appears in the same composition, starting off
    // screen at offset 1.
    if (!shown.value && !visible) return

    if (visible) {
        // Counted only while visible, so the count drops as soon as dismissal starts, before the
        // slide down ends.
        DisposableEffect(Unit) {
            Overlays.covers++
            onDispose { Overlays.covers-- }
        }
    }
    Overlay {
        BackHandler(visible) { onDismiss() }
        SystemBarIcons(lightStatus = lightIcons, lightNavigation = lightIcons)
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val height = with(LocalDensity.current) { maxHeight.toPx() }
            Box(
                Modifier.fillMaxSize()
                    .graphicsLayer { translationY = offset.value * height }
                    .background(background),
            ) {
                content()
            }
        }
    }
}

// A popup menu that grows out of the bottom-right corner of its anchor.
@Composable
fun ButtonMenu(
    expanded: Boolean,
    anchor: Anchor,
    onDismiss: () -> Unit,
    items: List<Pair<String, String>>,
    onChoose: (Int) -> Unit,
) {
    val palette = LocalPalette.current
    val shown = remember { mutableStateOf(false) }
    // Drives the menu's alpha and scale, from 0 when closed to 1 when open.
    val progress = remember { Animatable(0f) }
    val reduceMotion = reduceMotion()

    LaunchedEffect(expanded) {
        if (expanded) {
            shown.value = true
            progress.animateTo(1f, Style.Motion.or(Style.Motion.spring(0.35, 0.12), reduceMotion))
        } else if (shown.value) {
            progress.animateTo(
                targetValue = 0f,
                animationSpec = tween(Style.Motion.millis(0.2)),
            )
            shown.value = false
        }
    }

    // Checking expanded lets the menu draw in the same composition it is opened.
    if (!shown.value && !expanded) return

    Overlay {
        BackHandler(expanded) { onDismiss() }

        // The overlay's own offset in the root, to bring the anchor's root bounds into it.
        var originInRoot by remember { mutableStateOf(Offset.Zero) }

        Box(
            Modifier.fillMaxSize()
                .onGloballyPositioned { originInRoot = it.positionInRoot() },
        ) {
            // Any tap outside the menu closes it.
            Box(
                Modifier.fillMaxSize()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        onDismiss()
                    },
            )
            val shape = RoundedCornerShape(26.dp)
            Column(
                Modifier
                    // Aligns the menu's bottom-right corner with the anchor's, kept on screen.
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                        // E.g. an anchor with its bottom-right at (900, 500) and an overlay origin
                        // of (0, 80) becomes (900, 420), so a 700×300 px menu is placed at (200,
                        // 120); a result below 0 is pinned at 0.
                        val bounds = anchor.bounds.translate(-originInRoot)
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            placeable.place(
                                (bounds.right - placeable.width).roundToInt().coerceAtLeast(0),
                                (bounds.bottom - placeable.height).roundToInt().coerceAtLeast(0),
                            )
                        }
                    }
                    .width(250.dp)
                    .graphicsLayer {
                        val p = progress.value
                        // Alpha is clamped to 0..1, while the scale below uses progress as is.
                        alpha = p.coerceIn(0f, 1f)
                        // Scale runs from 0.4 when closed to 1 when open, e.g. 0.7 at p 0.5.
                        val s = p * 0.6f + 0.4f
                        scaleX = s
                        scaleY = s
                        // Scaling about the bottom-right corner keeps that corner on the anchor's
                        // corner.
                        transformOrigin = TransformOrigin(1f, 1f)
                    }
                    .shadow(
                        elevation = 24.dp,
                        shape = shape,
                        ambientColor = Color.Black.copy(alpha = 0.1f),
                        spotColor = Color.Black.copy(alpha = 0.18f),
                    )
                    .background(palette.chrome, shape)
                    // Swallows taps on the menu body so they don't reach the backdrop.
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                    .padding(vertical = Space.xs),
            ) {
                // Each row reports its own index to onChoose; the second pair value is the symbol
                // drawn beside the label.
                items.forEachIndexed { index, (label, symbol) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .rowButton { onChoose(index) }
                            .semantics {
                                // Exposes each row as a button named by its label, independent of
                                // the symbol.
                                role = Role.Button
                                contentDescription = label
                            }
                            .padding(horizontal = Space.m, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SfSymbol(
                            symbol,
                            symbolSize(IosTextStyle.body),
                            palette.label,
                            weight = FontWeight.Normal,
                        )
                        Spacer(Modifier.width(Space.s))
                        Txt(label, IosTextStyle.body, palette.label, maxLines = 1)
                    }
                }
            }
        }
    }
}
