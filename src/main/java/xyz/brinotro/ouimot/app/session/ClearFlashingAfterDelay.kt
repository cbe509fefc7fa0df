/*
 * Waits briefly, then empties the set of flashing items.
 */
package xyz.brinotro.ouimot.app.session

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 等一会儿后清空闪烁集合。 */
internal suspend fun clearFlashingAfterDelay(flashing: MutableState<Set<String>>) {
    // Cancelling the calling coroutine during this wait skips the clearing.
    delay(450)
    flashing.value = emptySet()
}
