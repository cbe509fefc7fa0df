package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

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
