package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.delay

private suspend fun rememberNowTicker(until: Instant?, now: MutableState<Instant>) {
  while (true) {
    now.value = Instant.now()
    val millis = now.value.toEpochMilli()
    // Tick once per second, but wake just after `until` when it falls earlier.
    val toNextSecond = 1000L - (millis % 1000L)
    // Example: with millis ending in 400 and until 200 ms ahead, this waits min(600, 201) = 201
    // ms; a passed deadline is ignored.
    val toDeadline = until?.toEpochMilli()?.minus(millis)?.let { if (it < 0) Long.MAX_VALUE else it + 1L } ?: Long.MAX_VALUE
    delay(minOf(toNextSecond, toDeadline).coerceAtLeast(1L))
  }
}
