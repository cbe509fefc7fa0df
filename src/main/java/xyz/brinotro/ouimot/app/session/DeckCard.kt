package xyz.brinotro.ouimot.app.session

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.Elevation
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.WordPicture
import xyz.brinotro.ouimot.app.ui.elevation
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.study.CardMaterial

/** Duration of each half of the card turn, in milliseconds. */
const val halfTurnMillis = 190

/** Side length of the drawn check mark. */
val InkCheckSide = 26.dp

/**
 * The card's well - its neighbors settled beneath it.
 */
@Composable
fun Modifier.deckWell(padding: Dp = Space.m, corner: Dp = Corner.inner): Modifier =
    fillMaxWidth().background(DeckColors.well, RoundedCornerShape(corner)).padding(padding)

/**
 * The three-layer deck card.
 *
 * Peek layers live INSIDE one translation layer, so they ride the whole-card rise as one mass rather
 * than waiting behind it; their scale is bottom-anchored so the top of the stack stays level.
 *
 * The flip is two Y rotations - the visible face turns away while the revealed face, reset to -90,
 * turns in to 0 after half a turn. Each face clips and paints its own surface and elevation. A hidden
 * face is blocked from touch.
 */
@Composable
fun DeckCard(
  peeks: Int,
  risen: () -> Float,
  modifier: Modifier = Modifier,
  turnTrigger: Int = 0,
  showsBack: Boolean = false,
  flat: Boolean = false,
  hasBack: Boolean = false,
  front: @Composable ColumnScope.() -> Unit,
  back: @Composable ColumnScope.() -> Unit = {},
) {
  val shape = RoundedCornerShape(Corner.deck)
  val shownAngle = remember { Animatable(0f) }
  val hiddenAngle = remember { Animatable(0f) }

  // The turn is a sequence, not a single motion: the shown face turns away while the hidden face,
  // reset to -90, waits half a turn and then settles to 0. A zero trigger never turns the card.
  LaunchedEffect(turnTrigger) {
    if (turnTrigger == 0) return@LaunchedEffect
    // Both angles are snapped first, so a new trigger during a turn restarts from a consistent
    // pose.
    shownAngle.snapTo(0f)
    hiddenAngle.snapTo(-90f)
    // This runs in its own coroutine so the delay below runs alongside it.
    launch { shownAngle.animateTo(-90f, tween(halfTurnMillis, easing = Style.Motion.easeIn)) }
    // The hidden face starts only after the shown face reaches -90, edge-on, so the two faces are
    // never both turned toward the viewer. The whole turn takes two halves, 380 ms.
    delay(halfTurnMillis.toLong())
    hiddenAngle.animateTo(0f, tween(halfTurnMillis, easing = Style.Motion.easeOut))
  }
  // A tilting card snaps the alphas at once and lets the rotation carry the turn. A flat card
  // cross-fades over 200 ms instead.
  val swap by animateFloatAsState(
    targetValue = if (showsBack) 1f else 0f,
    animationSpec = if (flat) tween(200, easing = Style.Motion.easeInOut) else tween(0),
    label = "faces",
  )
  // A flat card swaps faces by cross-fade only; no rotation is applied.
  val tilting = !flat

  Box(
    modifier.graphicsLayer {
      // The rise scales and lifts the whole unit, peeks included.
      val rise = risen()
      // The rise is read inside the layer, so changes only redraw. At rise 0 the card is at 96%
      // and 8 dp lower. At 0.5 it is at 98% and 4 dp lower. At 1 it is full size with no offset.
      scaleX = 0.96f + 0.04f * rise
      scaleY = 0.96f + 0.04f * rise
      transformOrigin = TransformOrigin(0.5f, 1f)
      translationY = (1f - rise) * 8.dp.toPx()
    }.padding(bottom = 16.dp),
    // The front face holds the deck's height; the buried layers reach into the padding below it.
    contentAlignment = Alignment.TopStart,
  ) {
    // Deepest layer first, so the shallower one draws above it.
    (peeks.coerceAtMost(2) - 1 downTo 0).forEach { depth ->
      Box(
        Modifier
          .matchParentSize()
          .graphicsLayer {
            // Depth 0 is at 96%, 8 dp down and 70% alpha. Depth 1 is at 92%, 16 dp down and 40%
            // alpha. The 16 dp bottom padding leaves room for the deepest layer.
            val scale = if (depth == 0) 0.96f else 0.92f
            scaleX = scale
            scaleY = scale
            transformOrigin = TransformOrigin(0.5f, 1f)
            translationY = if (depth == 0) 8.dp.toPx() else 16.dp.toPx()
            alpha = if (depth == 0) 0.7f else 0.4f
            // The alpha is applied to each draw rather than through an offscreen buffer.
            compositingStrategy = CompositingStrategy.ModulateAlpha
          }
          .elevation(Elevation.raised, shape),
      )
    }
    if (hasBack) {
      Face(shape, Modifier.graphicsLayer {
        if (tilting) {
          rotationY = if (showsBack) shownAngle.value else hiddenAngle.value
          // Scaling by density keeps the perspective the same across screen densities.
          cameraDistance = 7f * density
        }
        // The two face alphas always sum to 1.
        alpha = 1f - swap
      }, touchable = !showsBack, content = front)
      Face(shape, Modifier.graphicsLayer {
        if (tilting) {
          rotationY = if (showsBack) hiddenAngle.value else shownAngle.value
          cameraDistance = 7f * density
        }
        alpha = swap
      }, touchable = showsBack, content = back)
    } else {
      Face(shape, Modifier, touchable = true, content = front)
    }
  }
}

@Composable
private fun Face(
  shape: RoundedCornerShape,
  modifier: Modifier,
  touchable: Boolean,
  content: @Composable ColumnScope.() -> Unit,
) {
  Box(
    modifier
      .zIndex(if (touchable) 1f else 0f)
      .fillMaxSize()
      .clip(shape)
      .elevation(Elevation.lifted, shape),
  ) {
    // The scroll lives INSIDE each face so no card edge is ever cut.
    Column(
      Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(Space.page)
        .padding(bottom = Space.s),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
    // The blocker comes after the column, so it sits on top and takes touches first.
    if (!touchable) {
      TouchBlocker(Modifier.matchParentSize())
    }
  }
}

/**
 * Consumes pointer input over its bounds, so nothing beneath it takes the touches.
 */
@Composable
fun TouchBlocker(modifier: Modifier) {
  // The handler is remembered so every recomposition passes the same instance to pointerInput. The
  // loop never ends, so each change is consumed for as long as the blocker is composed.
  val block = remember { PointerInputEventHandler { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } } }
  Box(modifier.pointerInput(Unit, block))
}

/**
 * False until 350 ms after first composition, then true.
 */
@Composable
fun settledBeforeTaps(): Boolean {
  var settled by remember { mutableStateOf(false) }
  LaunchedEffect(Unit) {
    delay(350)
    settled = true
  }
  return settled
}

/**
 * The arrival opacity for a layer band: 0 until the progress starts, 1 at rest.
 *
 * [arrival] picks the motion: [LayerArrival.slide] (the band moves in from the right by [distance])
 * or [LayerArrival.focus] (a short rise with a fading blur). [reduced] keeps only the fade.
 */
fun Modifier.cardLayer(progress: () -> Float, arrival: LayerArrival, reduced: Boolean, distance: Dp = 48.dp): Modifier = graphicsLayer {
  // The clamp keeps alpha and offsets in range when the progress overshoots.
  val p = progress().coerceIn(0f, 1f)
  alpha = p
  if (reduced) return@graphicsLayer
  when (arrival) {
    // For example, p = 0.25 with a 48 dp distance leaves the band 36 dp to the right.
    LayerArrival.slide -> translationX = (1f - p) * distance.toPx()
    LayerArrival.focus -> {
      val remaining = 1f - p
      translationY = remaining * 6.dp.toPx()
      val blurPx = remaining * 8.dp.toPx()
      // Blur needs Android 12 or later. Below 0.5 px the effect is dropped, so a band at rest
      // carries no render effect.
      renderEffect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurPx > 0.5f) {
        BlurEffect(blurPx, blurPx, TileMode.Decal)
      } else {
        null
      }
    }
  }
}

/** A damped horizontal shake each time [trigger] changes to a non-zero value, unless [reduced]. */
@Composable
fun Modifier.shake(trigger: Int, reduced: Boolean): Modifier {
  val x = remember { Animatable(0f) }
  LaunchedEffect(trigger) {
    if (trigger == 0 || reduced) return@LaunchedEffect
    x.snapTo(0f)
    // The shake starts and ends at 0. Its swings decay from 8 to 5 to 2 dp.
    x.animateTo(0f, keyframes {
      durationMillis = 360
      8f at 50
      -8f at 110
      5f at 170
      -5f at 230
      2f at 290
      -2f at 330
    })
  }
  // The keyframe values are in dp, and density turns them into pixels.
  return graphicsLayer { translationX = x.value * density }
}

/** A shorter, gentler horizontal wobble each time [trigger] changes to a non-zero value, unless [reduced]. */
@Composable
fun Modifier.wobble(trigger: Int, reduced: Boolean): Modifier {
  val x = remember { Animatable(0f) }
  LaunchedEffect(trigger) {
    if (trigger == 0 || reduced) return@LaunchedEffect
    x.snapTo(0f)
    // The wobble keeps an even 5 dp swing over 300 ms.
    x.animateTo(0f, keyframes {
      durationMillis = 300
      5f at 50
      -5f at 130
      5f at 210
      -5f at 260
    })
  }
  return graphicsLayer { translationX = x.value * density }
}

/**
 * Lets the content measure [amount] wider on each side than its slot and centres it over the slot.
 */
fun Modifier.bleed(amount: Dp): Modifier = layout { measurable, constraints ->
  val extra = amount.roundToPx() * 2
  // Only a bounded width grows, by twice the amount. An unbounded width is measured as given.
  val placeable = measurable.measure(
    if (constraints.hasBoundedWidth) constraints.copy(maxWidth = constraints.maxWidth + extra) else constraints,
  )
  // The reported width is clamped back to the slot, so the parent sees the slot's size. If the
  // slot is 300 px and the extra is 32 px, the content is 332 px wide and is placed at x = -16.
  val width = placeable.width.coerceIn(constraints.minWidth, constraints.maxWidth)
  layout(width, placeable.height) {
    placeable.place(((width - placeable.width) / 2f).roundToInt(), 0)
  }
}

/** The card's illustration, bleeding towards the card edge by default and outlined in dark palettes. */
@Composable
fun CardPicture(material: CardMaterial, word: Word, modifier: Modifier = Modifier, bleeds: Boolean = true) {
  val dark = LocalPalette.current.isDark
  // A bleeding picture sits nearer the card's edge, so its corner follows the card's.
  val corner = if (bleeds) Style.concentric(Style.deckCorner, Space.s) else Style.innerCorner
  WordPicture(
    material.illustration?.file,
    material.illustration?.altZh ?: word.zh,
    modifier
      .then(if (bleeds) Modifier.bleed(Space.page - Space.s) else Modifier)
      .then(
        if (dark) {
          Modifier.border(0.5.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(corner))
        } else {
          Modifier
        },
      ),
    corner = corner,
  )
}

/** A check mark drawn in ink; already complete when [reduced]. */
@Composable
fun InkCheck(reduced: Boolean, modifier: Modifier = Modifier) {
  val ink = Style.ink
  // A reduced check starts complete, so the animation has nothing left to do.
  val drawn = remember { Animatable(if (reduced) 1f else 0f) }
  LaunchedEffect(Unit) {
    // This runs once, so a later change to reduced does not restart it.
    drawn.animateTo(1f, tween(250, easing = Style.Motion.easeOut))
  }
  Canvas(modifier.size(InkCheckSide).padding(Space.xxs / 2f)) {
    val path = Path()
    path.moveTo(size.width * 0.12f, size.height * 0.55f)
    path.lineTo(size.width * 0.4f, size.height * 0.82f)
    path.lineTo(size.width * 0.9f, size.height * 0.2f)
    val measure = PathMeasure()
    measure.setPath(path, false)
    // Only the drawn share of the stroke is painted.
    val segment = Path()
    // At 0.5, only the first half of the path's length is painted.
    measure.getSegment(0f, measure.length * drawn.value, segment, true)
    drawPath(
      segment,
      ink,
      style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
  }
}
