/*
 * Suspends until the list finishes its animated scroll to the item at index.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToItem(list: LazyListState, index: Int) {
    list.animateScrollToItem(index)
}
