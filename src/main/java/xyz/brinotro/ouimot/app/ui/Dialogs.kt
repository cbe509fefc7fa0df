/*
 * Draws two kinds of modal dialog inside an overlay: a centred alert, and a popover pinned to the
 * element that triggered it. Alert and Popover each move an Animatable phase between 0 and 1. That
 * phase drives the scrim alpha, the content alpha and the scale, and a present flag keeps the
 * dialog composed until its fade-out ends. Content is held in a one-slot array, so a dismissed
 * dialog keeps showing its last text while it fades. A trigger registers itself with
 * Modifier.anchor, which stores its root-space bounds in an Anchor, and Popover uses those bounds
 * to place its bubble above or below the trigger. Every action button calls onDismiss first and
 * then the action's own callback.
 */
package xyz.brinotro.ouimot.app.ui

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import xyz.brinotro.ouimot.app.settings.Prose

/**
 * Popover pads its content by this amount on the side the arrow is drawn, above the content when
 * the bubble sits below the anchor and below it otherwise.
 */
internal val ArrowSize: Dp = 13.dp

@Composable
@Suppress("LongParameterList")
fun Alert(
    visible: Boolean,
    title: String,
    message: String,
    actions: List<DialogAction>,
    onDismiss: () -> Unit
) {
    val palette = LocalPalette.current
    // A plain array inside remember is not snapshot state, so writing to it never triggers
    // recomposition; it only carries the last shown triple from one composition to the next.
    val shown = remember { arrayOfNulls<Triple<String, String, List<DialogAction>>>(1) }
    // Keep the last content through the fade-out.
    if (visible || shown[0] == null) shown[0] = Triple(title, message, actions)
    // The cache is filled before this check on purpose. The early return happens once the fade-out
    // ends, and also on a first composition where visible is false, because present is still false
    // at that point.
    val publishedAppearance = rememberAppearance(visible) ?: return
    val dialogTitleValue = shown[0]!!.first
    val dialogMessageValue = shown[0]!!.second
    val dialogActionsValue = shown[0]!!.third
    Overlay {
        // Back uses the first action flagged as cancel, or else the only action if there is
        // exactly one; with no actions, or with several and none of them cancel, Back just
        // dismisses.
        val cancelActionValue = dialogActionsValue.firstOrNull { action ->
            action.cancel
        } ?: dialogActionsValue.singleOrNull()
        // Back is enabled only while visible, so a press during the fade-out goes to other
        // handlers.
        BackHandler(enabled = visible) {
            if (cancelActionValue != null) pressAction(onDismiss, cancelActionValue) else onDismiss()
        }
        // The scrim's empty click handler takes taps away from the screen below, and tapping
        // outside the card does not dismiss the alert.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = publishedAppearance.value * 0.20f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .padding(horizontal = Space.l)
                    .graphicsLayer {
                        alpha = publishedAppearance.value
                        // The scale goes from 1.1 at phase 0 down to 1.0 at phase 1, so the card
                        // shrinks into place; at phase 0.5 it is 1.05.
                        val scale = 1.1f - 0.1f * publishedAppearance.value
                        scaleX = scale
                        scaleY = scale
                    }
                    .shadow(
                        30.dp,
                        RoundedCornerShape(34.dp),
                        ambientColor = Color.Black.copy(alpha = 0.10f),
                        spotColor = Color.Black.copy(alpha = 0.18f)
                    )
                    .background(
                        palette.chrome.compositeOver(palette.page),
                        RoundedCornerShape(34.dp)
                    )
                    .padding(Space.l, Space.l, Space.l, Space.m),
                verticalArrangement = Arrangement.spacedBy(Space.xs),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Txt(dialogTitleValue, IosTextStyle.headline, palette.label, align = TextAlign.Center)
                Txt(dialogMessageValue, IosTextStyle.subheadline, palette.label, align = TextAlign.Center)
                Spacer(Modifier.height(Space.xs))
                // Two short actions share a row; otherwise they stack in reverse order.
                val buttons = dialogActionsValue.sortedBy { !it.cancel }
                // A lone action is drawn in semibold, the same weight a cancel action gets.
                val single = dialogActionsValue.size == 1
                // Both titles must be six characters or fewer: "Cancel" fits, while "Remove all"
                // forces the stacked layout.
                if (dialogActionsValue.size == 2 && dialogActionsValue.none { dialogAction ->
                        dialogAction.title.length > 6
                    }
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.xs),
                        verticalAlignment = Alignment.Top
                    ) {
                        buttons.forEach { dialogActionValue ->
                            AlertButton(
                                dialogActionValue,
                                single,
                                Modifier.weight(1f)
                            ) { pressAction(onDismiss, dialogActionValue) }
                        }
                    }
                } else {
                    buttons.reversed().forEach { dialogActionValue ->
                        AlertButton(dialogActionValue, single, Modifier.fillMaxWidth()) { pressAction(onDismiss, dialogActionValue) }
                    }
                }
            }
        }
    }
}

/**
 * The dialog is hidden before the action runs, whether the action comes from a button or from
 * Back.
 */
private fun pressAction(onDismiss: () -> Unit, dialogAction: DialogAction) {
    onDismiss()
    dialogAction.action()
}

@Composable
@Suppress("LongParameterList")
private fun AlertButton(
    action: DialogAction,
    single: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val palette = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The button is a fixed 48dp pill with no ripple. The action title is kept to one line, in red
    // when destructive and in the accent colour otherwise.
    Box(
        modifier = modifier
            .height(48.dp)
            .pressFeel(pressed)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .background(palette.fill, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Txt(
            action.title,
            IosTextStyle.headline,
            when { action.destructive -> palette.system.red
                else -> palette.accent
            },
            when {
                // The title is semibold when it is the cancel action or the only action.
                action.cancel || single -> FontWeight.SemiBold
                else -> FontWeight.Normal
            },
            align = TextAlign.Center, maxLines = 1
        )
    }
}
// Keeps the alert composed while it fades out; null once it is fully hidden.
@Composable
fun rememberAppearance(visible: Boolean): Animatable<Float, AnimationVector1D>? {
    val phase = remember { Animatable(0f) }
    val present = remember { mutableStateOf(false) }
    val reduce = reduceMotion()
    // A change in visible restarts this effect and cancels any running animation. A reversal
    // mid-fade therefore starts from the current phase, and present stays true if the fade-out is
    // cut short.
    LaunchedEffect(visible) {
        if (visible) {
            present.value = true
            phase.animateTo(1f, Style.Motion.or(Style.Motion.spring(0.35, 0.0), reduce))
        } else if (present.value) {
            phase.animateTo(0f, tween(Style.Motion.millis(0.20), easing = Style.Motion.easeIn))
            present.value = false
        }
    }
    // The phase is returned as soon as visible is true, even before the effect sets present, so
    // the first frame draws at phase 0.
    return if (present.value || visible) phase else null
}

/**
 * Each call site gets one Anchor that survives recomposition.
 */
@Composable
fun rememberAnchor(): Anchor = remember { Anchor() }

/**
 * After each layout pass the element's bounds are written to the anchor in root coordinates;
 * Popover later shifts them into its own space.
 */
@SuppressLint("ModifierFactoryExtensionFunction")
fun Modifier.anchor(anchor: Anchor): Modifier = onGloballyPositioned { anchor.bounds = it.boundsInRoot() }
// iOS-style popover confirmation; attaches to its trigger rather than screen center.
@Composable
fun ConfirmationDialog(confirmation: Confirmation?, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    // Cache the last non-null confirmation so content stays rendered through the fade.
    val cached = remember { arrayOfNulls<Confirmation>(1) }
    if (confirmation != null) cached[0] = confirmation
    // Nothing is drawn until a first non-null confirmation arrives; after that, visibility follows
    // whether the current one is null.
    val confirmationValue = cached[0] ?: return
    // The 239dp width is a request; Popover narrows it to fit the screen, minus margins on each
    // side.
    Popover(visible = confirmation != null, anchor = confirmationValue.anchor, width = 239.dp, onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(15.dp, 22.dp, 15.dp, 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This column adds 15dp of horizontal padding, so the text sits 30dp from the bubble
            // edge while the buttons sit 15dp from it.
            Column(modifier = Modifier.padding(15.dp, 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Txt(confirmationValue.title, IosTextStyle.headline, palette.label)
                Spacer(Modifier.height(9.dp))
                Prose(confirmationValue.message, IosTextStyle.subheadline, palette.secondary, size = 21.sp)
            }
            Spacer(Modifier.height(20.dp))
            Column(verticalArrangement = Arrangement.spacedBy(Space.xs), horizontalAlignment = Alignment.Start) {
                confirmationValue.actions.forEach { dialogAction ->
                    PopoverButton(
                        dialogAction.title,
                        when {
                            // If an action is both destructive and cancel, destructive red takes
                            // priority, though the weight still follows the cancel flag.
                            dialogAction.destructive -> palette.system.red
                            dialogAction.cancel -> palette.label
                            else -> palette.accent
                        },
                        if (dialogAction.cancel) FontWeight.SemiBold else FontWeight.Medium
                    ) {
                        onDismiss()
                        dialogAction.action()
                    }
                }
            }
        }
    }
}

@Composable
@Suppress("LongParameterList")
private fun PopoverButton(title: String, color: Color, weight: FontWeight, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The button fills the width and is at least 48dp tall, so long titles can wrap. Its
    // label-tinted fill goes from 0.08 to 0.14 alpha while pressed.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .pressFeel(pressed)
            .clickable(
                interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick
            )
            .background(palette.label.copy(alpha = if (pressed) 0.14f else 0.08f), CircleShape)
            .padding(10.dp, Space.s),
        contentAlignment = Alignment.Center
    ) {
        Txt(title, IosTextStyle.body, color, weight, align = TextAlign.Center)
    }
}

@Composable
@Suppress("LongMethod")
fun Popover(
    visible: Boolean,
    anchor: Anchor,
    width: Dp,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    val phase = remember { Animatable(0f) }
    val present = remember { mutableStateOf(false) }
    val measuredHeight = remember { mutableIntStateOf(0) }
    val reduce = reduceMotion()
    // Hold the fade-in until the popover's real height is measured, so it is never
    // placed from a stale height.
    val hasMeasured = measuredHeight.intValue > 0
    // hasMeasured is a key, so the effect runs again when the first height arrives. If visible is
    // true but the height is still 0, nothing happens; once onSizeChanged records a height, the
    // fade-in starts.
    LaunchedEffect(visible, hasMeasured) {
        if (visible && measuredHeight.intValue > 0) {
            present.value = true
            phase.animateTo(1f, Style.Motion.or(Style.Motion.spring(0.40, 0.18), reduce))
        } else if (!visible && present.value) {
            phase.animateTo(0f, tween(Style.Motion.millis(0.20), easing = Style.Motion.easeIn))
            present.value = false
            // Resetting the height to 0 after hiding makes the next show wait for a fresh
            // measurement.
            measuredHeight.intValue = 0
        }
    }
    // On a first show, visible is true while present is false, so the bubble is still composed, at
    // zero alpha, so that it can be measured.
    if (!present.value && !visible) return
    Overlay {
        val palette = LocalPalette.current
        BackHandler(enabled = visible) { onDismiss() }
        // The origin is Zero until the overlay's first layout.
        var overlayOrigin by remember { mutableStateOf(Offset.Zero) }
        val inset = LocalDensity.current
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { overlayOrigin = it.positionInRoot() }
        ) {
            val maxWidthPx = with(inset) { maxWidth.toPx() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = (phase.value.coerceIn(0f, 1f)) * 0.07f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss
                    )
            )
            // Anchor bounds are in root coordinates; shift them into the overlay's space.
            val anchorBounds = anchor.bounds.translate(-overlayOrigin)
            val inner = with(inset) { 12.dp.toPx() }
            val wantedWidth = with(inset) { width.toPx() }
            // The requested width is narrowed to leave 12dp on each side. On a 240dp-wide overlay,
            // a 239dp request becomes 216dp.
            val width = wantedWidth.coerceAtMost(maxWidthPx - 2f * inner)
            // The bubble moves below the anchor when its top would land less than 48dp from the
            // top of the overlay. For example, with an anchor top at 200px and a height of 180px,
            // 200 - 180 - 2 = 18px, so the bubble flips if 48dp is more than 18px.
            val flip = anchorBounds.top - measuredHeight.intValue - 2f < with(inset) { 48.dp.toPx() }
            val margin = inner
            val clampLeft = margin
            val clampRight = maxWidthPx - inner - width
            // The bubble is centred on the anchor, then kept between 12dp from the left edge and
            // 12dp plus its width from the right edge.
            val left = (anchorBounds.center.x - width / 2f).coerceIn(clampLeft, clampRight)
            // There is a 2px gap between the bubble and the anchor in either direction.
            val top = if (flip) anchorBounds.bottom + 2f else anchorBounds.top - measuredHeight.intValue - 2f
            // The arrow's x position, relative to the bubble, follows the anchor centre but stays
            // at least 36dp from either bubble edge. An anchor centre 10dp inside the bubble gives
            // a tip at 36dp.
            val tip = (anchorBounds.center.x - left).coerceIn(with(inset) { 36.dp.toPx() }, width - with(inset) { 36.dp.toPx() })
            val placement = Placement(
                IntOffset(left.roundToInt(), top.roundToInt()),
                with(inset) { width.toDp() },
                tip,
                flip
            )
            // The shape is rebuilt only when the arrow's position or side changes.
            val shape = remember(placement.tipX, placement.below) { PopoverShape(placement.tipX, placement.below) }
            Box(
                modifier = Modifier
                    .offset { placement.offset }
                    .width(placement.width)
                    .onSizeChanged { measuredHeight.intValue = it.height }
                    .graphicsLayer {
                        // Until the height is measured the bubble stays invisible so a stale
                        // frame is never painted.
                        val measured = measuredHeight.intValue > 0
                        alpha = if (measured) phase.value.coerceIn(0f, 1f) else 0f
                        // The bubble grows from 0.6 to 1.0 scale; at phase 0.5 the scale is 0.8.
                        val scale = 0.6f + 0.4f * phase.value
                        scaleX = scale
                        scaleY = scale
                        // The bubble grows out of the arrow tip: the x origin is the tip's share
                        // of the width, with the width floored at 1 so it is never zero, and the y
                        // origin is the top edge when the bubble is below the anchor and the
                        // bottom edge when it is above.
                        val originX = placement.tipX / size.width.coerceAtLeast(1f)
                        val originY = if (placement.below) 0f else 1f
                        transformOrigin = TransformOrigin(originX, originY)
                    }
                    // Shadow hugs the bubble+arrow.
                    .dropShadow(
                        shape,
                        Shadow(
                            radius = 40.dp,
                            color = Color.Black.copy(alpha = 0.16f),
                            offset = DpOffset(0.dp, 8.dp)
                        )
                    )
                    .background(palette.chrome.compositeOver(palette.page), shape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
                    // The arrow is painted by the shape; content just leaves room for it.
                    .padding(0.dp, if (placement.below) ArrowSize else 0.dp, 0.dp, if (placement.below) 0.dp else ArrowSize),
                contentAlignment = Alignment.TopStart
            ) { content() }
        }
    }
}
