/*
 * Renders one cell of a lazy grid for the post at a given index, as a 9:16 tile with rounded
 * corners that the post's picture fills. A tap writes that post into both shared states, cover and
 * opened, so anything observing them reacts, and no press indication is drawn.
 */
package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.content.FeedPost

/** One grid cell. */
class ChannelViewItem(
    private val items: List<FeedPost>,
    private val opened: MutableState<FeedPost?>,
    private val cover: MutableState<FeedPost?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val post = items[index]

        // 點擊不顯示 indication。
        val interactionSource = remember { MutableInteractionSource() }

        // Each tap assigns the same post to both states, cover first and then opened, so both end
        // up pointing at the tapped post.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9f / 16f)
                .clip(RoundedCornerShape(6.dp))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = {
                        cover.value = post
                        opened.value = post
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // cell 鎖定 9:16，圖片鋪滿整個 cell。
            FeedPicture(
                file = post.image,
                description = post.altZh,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
