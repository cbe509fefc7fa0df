package xyz.brinotro.ouimot.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Overlays as a stack of entries. Each entry holds its caller's
 * composition locals and content as state, so both can be replaced
 * while the entry stays open.
 */
class OverlayHost {
    internal class Entry(
        val id: Long,
        context: CompositionLocalContext,
        content: @Composable () -> Unit,
    ) {
        var context by mutableStateOf(context)
        var content by mutableStateOf(content)
    }

    private var made = 0L
    internal val entries = mutableStateListOf<Entry>()

    /**
     * Ids come from a counter that never resets, so every entry made has a distinct id; making one
     * does not add it to entries.
     */
    internal fun entry(
        context: CompositionLocalContext,
        content: @Composable () -> Unit,
    ) = Entry(made++, context, content)
}
