/*
 * Shows a tap-to-start timer link and, once tapped, a row that counts down a prep phase, then a
 * speaking phase, then shows "时间到". The only lasting state is the start instant: null means not
 * started, and tapping the link or "重来" sets it to now. A coroutine keyed on that instant
 * refreshes `now` on whole-second boundaries, and the label is worked out from the elapsed
 * seconds.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.pressable
import xyz.brinotro.ouimot.app.ui.symbolSize

/** Start the timer → prep countdown → speaking countdown → "时间到", with a "重来" link to restart. */
@Composable
internal fun SpeakingClock(prepSeconds: Int, speakSeconds: Int) {
  val palette = LocalPalette.current
  // Stays null until the first tap; setting it recomposes into the countdown branch below.
  var start by remember { mutableStateOf<Instant?>(null) }
  val begin = start
  if (begin == null) {
    Box(
      modifier = Modifier.pressable { start = Instant.now() },
      contentAlignment = Alignment.TopStart,
    ) {
      IconLabel(
        if (prepSeconds > 0) "开始计时（先准备）" else "开始计时",
        systemImage = "timer",
        style = IosTextStyle.callout,
        color = palette.accent,
      )
    }
    return
  }
  var now by remember { mutableStateOf(Instant.now()) }
  // Keyed on the start instant, so "重来" cancels this loop and starts one aligned to the new start.
  LaunchedEffect(begin) {
    while (true) {
      now = Instant.now()
      // Sleep to the next whole-second boundary.
      val ms = Duration.between(begin, now).toMillis()
      // Waits between 1 and 1000 ms; at 2300 ms elapsed it waits 700 ms and wakes at 3000 ms, when
      // the whole-second count changes.
      delay(1000L - (ms % 1000L))
    }
  }
  // Whole seconds, truncated: 2.9 s gives 2.
  val elapsed = Duration.between(begin, now).seconds.toInt()
  // With prep 30 and speak 60, elapsed 45 shows 45 s left to speak, and 90 or more shows "时间到".
  // With prep 0 the countdown starts in the speaking phase.
  val text =
    if (elapsed < prepSeconds) "准备 ${ListeningPlayerView.clock((prepSeconds - elapsed).toDouble())}"
    else if (elapsed < prepSeconds + speakSeconds)
      "开始说 · 还剩 ${ListeningPlayerView.clock((prepSeconds + speakSeconds - elapsed).toDouble())}"
    else "时间到"
  Row(
    modifier = Modifier.fillMaxWidth()
      .background(palette.accent.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
      .padding(Space.s),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    SfSymbol("timer", symbolSize(IosTextStyle.callout), palette.label, weight = FontWeight.Normal)
    Spacer(Modifier.size(6.dp))
    Txt(text, IosTextStyle.callout, palette.label, modifier = Modifier.weight(1f))
    // Sets a new start instant, so the countdown begins again from the prep phase.
    LinkButton("重来", IosTextStyle.footnote) { start = Instant.now() }
  }
}
