/*
 * Renders row i of the weak-word list as a WeakWordRow, marking the first and last rows, and
 * pushes that word's WordRoute when tapped.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import xyz.brinotro.ouimot.app.library.WordRoute
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.content.Word

/** One row of the weak-word list; tapping it opens the word. */
internal class IndexedItemContent(
    private val items: List<Word>,
    private val data: ProgressData,
    private val navigator: Navigator,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val entry = items[i]
        val first = i == 0
        val last = i == data.weak.lastIndex

        // Keying remember on navigator and entry keeps one click lambda across recompositions,
        // replacing it only when either changes.
        WeakWordRow(
            entry,
            first,
            last,
            remember(navigator, entry) { { navigator.pushOnce(WordRoute(entry.id)) } },
        )
    }
}
