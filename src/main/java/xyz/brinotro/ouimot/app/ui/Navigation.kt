/*
 * Draws a stack of pushed screens over a root screen, plus a modal cover that rises from the
 * bottom, animating each with an Animatable offset where 0 is in place and 1 is off screen.
 * NavStack reads the Navigator's stack and leaving lists. Stack entries slide in from the right.
 * Leaving entries slide out and are only then removed from leaving, from the offset map and from
 * the saveable state holder. The root follows the front screen's offset with a shift and a dim,
 * and Cover stays composed until its exit animation ends.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The default throws, so LocalNavigator may only be read inside the providers NavStack wraps
 * around the root and each route.
 */
val LocalNavigator = staticCompositionLocalOf<Navigator> { error("no navigator here") }

// 네비게이션 스택 — 새 화면은 오른쪽에서 밀려 들어오고, 직전 화면은 살짝 뒤로 밀린 채 비친다
@Composable
fun NavStack(navigator: Navigator, root: @Composable () -> Unit) {
    val saver = rememberSaveableStateHolder()
    val scope = rememberCoroutineScope()
    val underOverlay = LocalUnderOverlay.current
    // Back pops only while something is pushed; with an empty stack the handler is disabled and
    // does not intercept back.
    BackHandler(enabled = navigator.stack.isNotEmpty()) { navigator.pop() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Offsets are multiplied by this pixel width, so an offset of 0.5 on a 400px box shifts a
        // screen 200px right.
        val w = with(LocalDensity.current) { maxWidth.toPx() }
        // 화면마다 위치를 따로 들고, 사라지는 화면은 스택에서 내려온 뒤에도 여기서 애니메이션을 끝낸다
        val offsets = remember { mutableMapOf<Navigator.Entry, Animatable<Float, *>>() }
        // Leaving entries come after the stack entries, so they draw above it while sliding out.
        val visible = navigator.stack + navigator.leaving
        // Because visible begins with the stack entries, this is the front screen's index there;
        // it is -1 when the stack is empty, so no edge strip is added.
        val top = navigator.stack.lastIndex
        Box(Modifier.fillMaxSize()) {
            // 루트 화면: 맨 위 화면이 들어올수록 한 칸 뒤로 밀리고 어두워진다
            val front = navigator.stack.lastOrNull()
            // If nothing is pushed, t is 1 and the root stays in place, undimmed. The front
            // screen's offset is created here if missing, so the root follows its animation.
            val t = front?.let { offsets.getOrPut(it) { Animatable(1f) }.value } ?: 1f
            Box(Modifier.fillMaxSize().graphicsLayer {
                // At t=0 the root sits 30% of the width to the left; at t=0.5 on 400px it sits
                // 60px left.
                translationX = -(1 - t) * w * 0.3f
            }) {
                saver.SaveableStateProvider("root") { CompositionLocalProviderNavigator(navigator) { root() } }
                if (navigator.stack.isNotEmpty())
                    // The scrim reaches 10% black when the front screen is fully in.
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.1f * (1 - t))))
            }
            visible.forEachIndexed { i, entry ->
                key(entry.key) {
                    val route = entry.route
                    // A new entry starts off the right edge, and the effect below springs it to 0.
                    val state = offsets.getOrPut(entry) { Animatable(1f) }   // 1 = 오른쪽 밖
                    val out = entry in navigator.leaving
                    // 상태가 바뀌면 그 방향으로 움직이고, 떠나는 화면은 다 나간 뒤 정리한다
                    LaunchedEffect(out) {
                        if (out) {
                            state.animateTo(1f, tween(280))
                            // This cleanup runs after the 280 ms tween returns, so the entry is
                            // drawn until it is fully off screen and leaves visible on the next
                            // recomposition.
                            navigator.leaving.remove(entry)
                            offsets.remove(entry)
                            saver.removeState(entry.key)
                        } else state.animateTo(0f, spring(stiffness = 380f))
                    }
                    Box(Modifier.fillMaxSize().graphicsLayer {
                        translationX = state.value * w
                        // The shadow shows only while the screen is partly off screen.
                        shadowElevation = if (state.value > 0f) 16.dp.toPx() else 0f
                    }.background(LocalPalette.current.page)) {
                        saver.SaveableStateProvider(entry.key) {
                            CompositionLocalProviderNavigator(navigator) { route.Content() }
                        }
                        // 최상단만 왼쪽 가장자리 드래그로 뒤로. 오버레이 아래에 있으면 드래그를 받지 않는다
                        if (i == top && !out && !underOverlay) {
                            val key = entry.key
                            // The handler is rebuilt only when scope, state, navigator or width
                            // changes.
                            val drag = remember(scope, state, navigator, w) {
                                PointerInputEventHandler {
                                    detectHorizontalDragGestures(
                                        onHorizontalDrag = { change, dx ->
                                            change.consume()
                                            scope.launch { state.snapTo((state.value + dx / w).coerceIn(0f, 1f)) }
                                        },
                                        onDragEnd = {
                                            scope.launch {
                                                // Releasing past a third pops the screen: 0.4 pops,
                                                // while 0.2 springs back to 0.
                                                if (state.value > 0.33f) navigator.pop()
                                                else state.animateTo(0f, spring(stiffness = 500f))
                                            }
                                        },
                                        onDragCancel = { scope.launch { state.animateTo(0f) } }
                                    )
                                }
                            }
                            // The gesture is caught only on a 24dp strip at the left edge, and it
                            // restarts when the top entry's key changes.
                            Box(Modifier.width(24.dp).fillMaxHeight().pointerInput(key, drag))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gives the content this navigator as LocalNavigator.
 */
@Composable
private fun CompositionLocalProviderNavigator(navigator: Navigator, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalNavigator provides navigator, content)

// 커버 — 아래에서 올라와 화면 전체를 덮는 모달
@Composable
fun Cover(visible: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val y = remember { Animatable(1f) }   // 1 = 화면 아래(숨김)
    // A non-empty list means the cover was shown and has not yet fully hidden.
    val reached = remember { mutableStateListOf<Boolean>() }
    LaunchedEffect(visible) {
        // The flag is set before animating, so the cover stays composed for the whole slide-up.
        if (visible) { reached.clear(); reached.add(true); y.animateTo(0f, spring(stiffness = 300f)) }
        else if (reached.isNotEmpty()) { y.animateTo(1f, tween(260)); reached.clear() }   // 나가는 애니메이션이 끝난 뒤에야 떼어낸다
    }
    // On a first composition with visible false the list is empty, so nothing is drawn or
    // animated.
    if (!visible && reached.isEmpty()) return   // 닫혀 있고 나가는 애니메이션도 끝났으면 아무것도 그리지 않는다
    // 열려 있는 동안 떠 있는 커버 수에 더한다
    if (visible) DisposableEffect(Unit) { Overlays.covers++; onDispose { Overlays.covers-- } }
    Overlay {
        // This is disabled during the exit, so back then does not call onDismiss again.
        BackHandler(visible) { onDismiss() }   // 안드로이드 뒤로가기로 닫힘
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val h = with(LocalDensity.current) { maxHeight.toPx() }
            // With y=0.5 on an 800px-tall box, the content sits 400px down.
            Box(Modifier.fillMaxSize().graphicsLayer { translationY = y.value * h }
                .background(LocalPalette.current.page)) { content() }
        }
    }
}
