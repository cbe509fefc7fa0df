package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
/**
 * Global overlay counters held as snapshot state, readable outside
 * composition.
 */
object Overlays {
    /**
     * Int snapshot state avoids boxing and recomposes any composition reading it.
     */
    var open by mutableIntStateOf(0)

    var covers by mutableIntStateOf(0)
}

/**
 * A composition local that hosts overlays on top of the screen.
 *
 * By default this is `null`, and therefore overlays will be rendered in place.
 */
internal val LocalOverlayHost = staticCompositionLocalOf<OverlayHost?> { null }

/** True when this content is rendered under the topmost overlay. */
internal val LocalUnderOverlay = compositionLocalOf { false }

/**
 * Space that a top-level screen needs at the bottom so its content can scroll above the floating
 * tab bar. Overlays provide zero instead.
 */
internal val TabBarClearance = 66.dp + Space.xs + Space.m

internal val LocalTabBarClearance = compositionLocalOf { 0.dp }

/**
 * A simple overlay system.
 *
 * The content of an [Overlay] block is rendered on top of the existing screen by the
 * [LocalOverlayHost]. Without a host, the content is rendered in place.
 */
@Composable
fun Overlay(content: @Composable () -> Unit) {
  // Keep track of how many overlays are currently open.
  DisposableEffect(Unit) {
    // Counted even when there is no host and the overlay renders in place.
    Overlays.open = Overlays.open + 1
    onDispose {
      Overlays.open = Overlays.open - 1
    }
  }
  val host = LocalOverlayHost.current
  if (host == null) {
    Box(Modifier.fillMaxSize()) {
      content()
    }
    return
  }
  // The composition locals are captured so the overlay sees them when rendered by the host.
  val context = currentCompositionLocalContext
  // Remembered so the entry and its id stay the same across recompositions.
  val entry = remember { host.entry(context, content) }
  // Refreshed on every recomposition so the host renders the latest locals and lambda.
  entry.context = context
  entry.content = content
  DisposableEffect(entry) {
    host.entries.add(entry)
    onDispose {
      host.entries.remove(entry)
    }
  }
}

@Composable
fun OverlayLayer(host: OverlayHost) {
  // The last added entry is the topmost; with no entries this is null and nothing is drawn.
  val top = host.entries.lastOrNull()
  for (entry in host.entries) {
    // Keying by the entry id keeps each overlay's state attached to it when an entry below it is
    // removed.
    key(entry.id) {
      // The captured locals are applied first so the overrides below take precedence over them.
      CompositionLocalProvider(entry.context) {
        CompositionLocalProvider(
          LocalTabBarClearance provides 0.dp,
          LocalUnderOverlay provides (entry !== top),
        ) {
          // Only the topmost overlay is exposed to accessibility services.
          val modifier = if (entry === top) {
            Modifier.fillMaxSize()
          } else {
            // The empty block hides this whole subtree from accessibility services.
            Modifier.fillMaxSize().clearAndSetSemantics { }
          }
          Box(modifier) {
            entry.content()
          }
        }
      }
    }
  }
}

/** The tab bar clearance provided to the current content. */
@Composable
fun tabBarClearance(): Dp = LocalTabBarClearance.current
