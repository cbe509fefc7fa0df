package xyz.brinotro.ouimot.app.feed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.reduceMotion
import xyz.brinotro.ouimot.content.FeedChannel
import xyz.brinotro.ouimot.content.FeedPost

@Composable
fun FeedPostView(
    model: FeedModel, post: FeedPost,
    onWord: (String) -> Unit, onChannel: (FeedChannel) -> Unit,
) {
    val app = LocalApp.current
    // When reduce motion is on, the heart enters with a 150 ms tween instead of a spring. Its 250
    // ms exit is the same either way.
    val reduce = reduceMotion()
    val scope = rememberCoroutineScope()
    // The heart flag is kept as a MutableState rather than only delegated, because likeByDoubleTap
    // receives the state itself to switch the heart on and off.
    val heartState = remember { mutableStateOf(false) }
    val heart by heartState
    val channel = model.channel(post)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(post.id) {
                // The pointerInput key is post.id, so the detector restarts when the post changes
                // and a double-tap never likes a previously shown post.
                detectTapGestures(onDoubleTap = { likeByDoubleTap(model, post, scope, heartState) })
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Box children stack in order, so the picture sits under the gradient, and both sit under
        // the text and actions.
        FeedPicture(post.image, post.altZh, Modifier.fillMaxSize())
        // Readability floor: keeps the overlaid sentence legible on any image.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.50f to Color.Transparent, 1.00f to Color.Black.copy(alpha = 0.75f)
                )
            )
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Space.page)
                .padding(bottom = postBottom()),
            horizontalArrangement = Arrangement.spacedBy(Space.m),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the text column whatever width Actions leaves.
            Column(Modifier.weight(1f), Arrangement.spacedBy(Space.s)) {
                // A post without a channel shows no channel row.
                channel?.let { ChannelRow(model, it, onChannel) }
                // Uses the derived sentence style; tapping the sentence opens the word.
                val displaySentence = sentence(post)
                // Kept across recompositions. With indication = null, tapping the sentence shows
                // no ripple over the image.
                val interaction = remember { MutableInteractionSource() }
                Txt(
                    displaySentence,
                    style = Style.sentence(IosTextStyle.title2),
                    color = Color.White,
                    modifier = Modifier
                        .clickable(interactionSource = interaction, indication = null) { openWord(post, app, scope, onWord) }
                        .semantics {
                            // Exposes the same action to accessibility services. Returning true
                            // reports the action as handled.
                            onClick("看这个词") { openWord(post, app, scope, onWord); true }
                        },
                )
                if (model.showsChinese) {
                    Txt(post.zh, IosTextStyle.callout, Color.White.copy(alpha = 0.85f))
                }
            }
            Actions(model, post, channel)
        }

        // Heart shown after a double-tap like.
        AnimatedVisibility(
            visible = heart,
            modifier = Modifier.align(Alignment.Center),
            enter = scaleIn(
                animationSpec = if (reduce) tween(150) else Style.Motion.spring(0.3, 0.0)
            ) + fadeIn(
                if (reduce) tween(150) else Style.Motion.spring(0.3, 0.0)
            ),
            exit = scaleOut(
                animationSpec = tween(250, easing = Style.Motion.easeOut)
            ) + fadeOut(
                tween(250, easing = Style.Motion.easeOut)
            ),
        ) {
            Txt("\u2665", IosTextStyle.title2, Color.White)
        }
    }
}
