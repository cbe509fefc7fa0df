/*
 * Lazy list item content that draws the entry at index as a ShelfRow.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BrowseItemContent(
    private val items: List<Any?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry reached here must be a PackShelf, or the cast throws ClassCastException.
        val shelf = items[index] as PackShelf
        ShelfRow(shelf)
    }
}
