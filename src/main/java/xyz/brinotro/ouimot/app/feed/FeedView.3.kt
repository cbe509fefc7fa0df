package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.library.barHeight
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.symbolSize

// Space to keep free below the posts: the navigation bar inset plus the bottom chrome.
@Composable
fun postBottom(): Dp =
    LocalDensity.current.run { WindowInsets.navigationBars.getBottom(this).toDp() } + Space.xs + 66.dp + 18.dp

@Composable
private fun TopBar(switcher: @Composable () -> Unit, onChannels: () -> Unit) {
    // The status bar inset is applied before the height, so the row's total height is the inset
    // plus barHeight, and the inset never eats into barHeight.
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = Space.page)
            .height(barHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This empty 44dp slot mirrors the 44dp channel button on the right, so the two equal
        // weights put the switcher at the true centre of the bar.
        Spacer(Modifier.size(44.dp))
        Spacer(Modifier.weight(1f))
        switcher()
        Spacer(Modifier.weight(1f))
        // The 44dp box gives a full touch target around the smaller symbol. Setting indication to
        // null means a tap shows no ripple.
        Box(
            Modifier
                .size(44.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onChannels,
                )
                .semantics { contentDescription = "全部频道"; role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            SfSymbol("square.grid.2x2", IosTextStyle.title3.symbolSize(), Color.White, weight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun Unavailable(title: String, symbol: String, description: String) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(Space.page),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The symbol and the description share 60% white, which leaves the bold title as the
        // brightest line.
        SfSymbol(symbol, 48.sp, Color.White.copy(alpha = 0.6f), weight = FontWeight.Normal)
        Spacer(Modifier.height(Space.m))
        Txt(title, IosTextStyle.title2, Color.White, FontWeight.Bold, alignment = TextAlign.Center)
        Spacer(Modifier.height(Space.xs))
        Txt(
            description,
            IosTextStyle.callout,
            Color.White.copy(alpha = 0.6f),
            alignment = TextAlign.Center,
        )
    }
}
