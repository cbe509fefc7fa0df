package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.anchor
import xyz.brinotro.ouimot.app.ui.rememberAnchor
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.content.FeedChannel
import xyz.brinotro.ouimot.content.FeedPost

// Column of controls for a single post: like, save, read aloud, Chinese toggle
// and a "more" menu.
@Composable
private fun Actions(model: FeedModel, post: FeedPost, channel: FeedChannel?) {
    val palette = LocalPalette.current
    val moreMenuExpanded = remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.l),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val liked = model.isLiked(post)
        IconButton(
            name = "favorite",
            selected = liked,
            label = if (liked) "取消喜欢" else "喜欢",
            tint = if (liked) palette.system.pink else Color.White,
            onClick = { model.toggleLike(post) },
        )
        val saved = model.isSaved(post)
        IconButton(
            name = "bookmark",
            selected = saved,
            label = if (saved) "取消收藏" else "收藏",
            tint = if (saved) palette.system.yellow else Color.White,
            onClick = { model.toggleSave(post) },
        )
        // The read-aloud button appears only when the model says this post can be spoken. It shows
        // as selected while this post's id is the one being spoken.
        if (model.canSpeak(post)) {
            IconButton(
                name = "volume_up",
                selected = model.speech.speaking == post.id,
                label = "朗读",
                tint = Color.White,
                onClick = { model.speak(post) },
            )
        }
        ChineseButton(
            checked = model.showsChinese,
            onClick = { model.toggleChinese() },
        )
        Box {
            // The menu is positioned from this anchor, which is attached to the 44 dp button
            // below.
            val anchor = rememberAnchor()
            // The interaction source is remembered with indication set to null, so the button
            // shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .anchor(anchor)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { moreMenuExpanded.value = true },
                    )
                    .semantics {
                        // The icon itself has no description, so this label and the button role
                        // are what accessibility services get.
                        contentDescription = "更多"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                SfSymbol("ellipsis", symbolSize(IosTextStyle.title3), Color.White, fontWeight = FontWeight.SemiBold)
            }
            ButtonMenu(
                expanded = moreMenuExpanded.value,
                anchor = anchor,
                onDismiss = { moreMenuExpanded.value = false },
                items = buildList {
                    // With no channel the list is empty, yet tapping still sets the menu to
                    // expanded.
                    if (channel != null) {
                        add("不想看这个频道" to "eye.slash")
                    }
                },
                onSelect = {
                    moreMenuExpanded.value = false
                    if (channel != null) {
                        // The selected item is not checked, because the channel entry is the only
                        // one that can exist.
                        model.hideChannel(channel.id)
                    }
                },
            )
        }
    }
}
