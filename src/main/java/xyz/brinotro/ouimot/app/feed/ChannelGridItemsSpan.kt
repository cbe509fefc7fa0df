/*
 * Adapts a per-post span function to the index-based span callback of a lazy grid. The span scope
 * is passed through unchanged, and indexes must fall inside the same post list.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import xyz.brinotro.ouimot.content.FeedPost

internal class ChannelGridItemsSpan(private val span: (LazyGridItemSpanScope, FeedPost) -> GridItemSpan, private val items: List<FeedPost>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
