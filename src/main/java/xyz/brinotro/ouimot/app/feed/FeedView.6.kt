package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.FeedChannel

// Draws one channel with its avatar, name and a follow button.
@Composable
private fun ChannelRow(model: FeedModel, channel: FeedChannel, onChannel: (FeedChannel) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.CenterVertically) {
        // Weight without fill lets this group shrink when space is short, so a long channel name
        // is cut to one line instead of pushing the follow button out of the row. It takes no
        // extra width when the name is short. Tapping opens the channel with no ripple.
        Row(
            modifier = Modifier.weight(1f, false).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = { onChannel(channel) }
            ),
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FeedAvatar(channel.avatar, 34.dp)
            Txt(channel.name, IosTextStyle.subheadline, Color.White, FontWeight.SemiBold, maxLines = 1)
        }
        // The button shows only while the channel is not followed, so this row can follow a
        // channel but never unfollow it.
        if (!model.isFollowing(channel)) Box(
            modifier = Modifier.clip(CircleShape).background(Color.White.copy(.22f)).clickable(role = Role.Button) { model.toggleFollow(channel) }
                .padding(horizontal = Space.S, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) { Txt("关注", IosTextStyle.caption, Color.White, FontWeight.SemiBold, maxLines = 1) }
    }
}
