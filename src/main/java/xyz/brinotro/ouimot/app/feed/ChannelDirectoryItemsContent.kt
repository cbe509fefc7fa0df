/*
 * Renders one directory entry of a lazy list. Each entry pairs a section header with its channels,
 * shown as rows inside an inset section. Each row asks the model for its following state, and a
 * tap passes the channel to the open callback.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.library.InsetSection
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.content.FeedChannel

internal class ChannelDirectoryItemsContent(
    private val items: List<Pair<String, List<FeedChannel>>>,
    private val model: FeedModel,
    private val open: (FeedChannel) -> Unit,
    private val palette: Palette,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The destructured items shadows the constructor's list, so below it means this section's
        // channels.
        val (section, items) = items[index]
        InsetSection(header = section,) {
            items.forEachIndexed { i, channel ->
                ChannelRow(channel, model.isFollowing(channel)) { open(channel) }
                // A hairline divider is drawn only between rows, never after the last one. Its
                // start inset is two Space.M gaps plus 44dp.
                if (i < items.lastIndex) Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = Space.M + 44.dp + Space.M, end = Space.M)
                        .height(0.5.dp)
                        .background(palette.separator.copy(alpha = .5f))
                )
            }
        }
    }
}
