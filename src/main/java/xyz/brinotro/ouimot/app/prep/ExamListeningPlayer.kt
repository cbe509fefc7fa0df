/*
 * Renders the control for one listening recording: a round play/pause button, a progress capsule,
 * a status line and an elapsed/total clock, all read from the ListeningPlayer's current state. The
 * media cache from LocalMedia is passed to play() and also checked off the main thread, so the
 * status line can show whether the recording is stored on the device. Below the row it shows
 * either a failure explanation or a note for play-once recordings. The optional offline callback
 * only appears when loading has failed.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalMedia
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.CapsuleProgress
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.inset
import xyz.brinotro.ouimot.app.ui.pressable
import xyz.brinotro.ouimot.app.ui.symbolSize

@Composable
fun ListeningPlayerView(
    player: ListeningPlayer,
    offline: (() -> Unit)?,
) {
    val palette = LocalPalette.current
    val cache = LocalMedia.current
    // Keyed on player, so switching to a different recording resets the flag to false until the
    // next check finishes.
    var cached by remember(player) { mutableStateOf(false) }
    // Runs again whenever the player or its state changes, but only queries the cache while idle.
    // The query runs on the IO dispatcher because it may touch storage.
    LaunchedEffect(player, player.state) {
        if (player.state == ListeningPlayer.State.idle) {
            cached = withContext(Dispatchers.IO) { player.isCached(cache) }
        }
    }
    // The button looks active when a tap would start playback or when audio is currently playing.
    val highlighted = player.canPlay || player.state == ListeningPlayer.State.playing
    // A recording that plays only once cannot be paused while it is playing.
    val enabled = player.canPlay || (player.state == ListeningPlayer.State.playing && !player.once)
    // The active fill lays a white tint over accentFill at the top and fades to plain accentFill.
    // The inactive fill uses one faint accent colour at both ends, so it is effectively flat.
    val fill = if (highlighted) {
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.18f).compositeOver(palette.accentFill), palette.accentFill),
        )
    } else {
        Brush.verticalGradient(
            listOf(palette.accent.copy(alpha = 0.10f), palette.accent.copy(alpha = 0.10f)),
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s),
        modifier = Modifier.inset(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(56.dp)
                    .pressable(enabled = enabled) {
                        // A tap while playing pauses; a tap in any other state asks the player to
                        // start, passing the cache. For play-once recordings, enabled stops the
                        // pause branch from being reached.
                        if (player.state == ListeningPlayer.State.playing) player.pause()
                        else player.play(cache)
                    }
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the icon's own semantics, so screen readers
                        // announce only this state-based label as a button.
                        contentDescription = ListeningPlayerView.buttonLabel(player.state)
                        role = Role.Button
                    }
                    .background(fill, CircleShape),
            ) {
                // Crossfade animates only when the chosen symbol actually changes, over 180 ms.
                val icon = ListeningPlayerView.icon(player.state, player.once)
                Crossfade(targetState = icon, animationSpec = tween(180), label = "player icon") { current ->
                    SfSymbol(
                        current,
                        size = symbolSize(IosTextStyle.title2),
                        color = if (highlighted) Color.White else palette.accent.copy(alpha = 0.5f),
                        weight = FontWeight.SemiBold,
                    )
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(Space.xs),
                modifier = Modifier.weight(1f),
            ) {
                // Position is capped at duration, and the divisor is at least 1.0. For example,
                // position 130 s with duration 120 s gives 120/120 = 1.0, and a zero duration
                // gives 0/1 = 0 instead of NaN.
                CapsuleProgress(
                    value = (player.position.coerceAtMost(player.duration)) / maxOf(player.duration, 1.0),
                    height = 5.dp,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The status text turns orange only in the failed state. It is limited to one
                    // line and takes the remaining width beside the clock.
                    Txt(
                        ListeningPlayerView.status(player, cached),
                        IosTextStyle.footnote,
                        color = if (player.state == ListeningPlayer.State.failed) palette.system.orange else palette.secondary,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                    Spacer(Modifier.size(Space.xs))
                    Txt(
                        "${ListeningPlayerView.clock(player.position)} / ${ListeningPlayerView.clock(player.duration)}",
                        IosTextStyle.footnote,
                        color = palette.secondary,
                        maxLines = 1,
                        monospacedDigits = true,
                    )
                }
            }
        }
        // On failure, the message tells the user to reconnect and tap play again, and says a
        // recording downloaded once can be played offline.
        if (player.state == ListeningPlayer.State.failed) {
            Txt("录音没有取到：现在可能没有网络，或者服务器没有回应。联网后再点一次播放；下载过一次之后，不联网也能听。", IosTextStyle.footnote, palette.secondary)
            if (offline != null) {
                // The link offers transcript practice that, by its own wording, does not count as
                // listening.
                LinkButton("先看文稿练习（不算听力）", style = IosTextStyle.footnote, onClick = offline)
            }
        } else if (player.once) {
            // Shown only when not failed, to explain why the button cannot pause.
            Txt("模拟考里每段录音只播一次。", IosTextStyle.footnote, palette.secondary)
        }
    }
}
