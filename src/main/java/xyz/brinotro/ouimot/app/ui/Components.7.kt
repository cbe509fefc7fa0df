package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FloatingTabBar(
    selected: Int,
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
    onSelect: (Int) -> Unit = {},
) {
    // On a dark background the bar always uses the dark palette.
    if (onDark && LocalPalette.current != DarkPalette) {
        CompositionLocalProvider(LocalPalette provides DarkPalette) {
            // Inside this provider the palette now equals DarkPalette, so the nested call skips
            // this branch and draws once; it cannot recurse further.
            FloatingTabBar(selected, modifier, true, onSelect)
        }
        // Stops the outer call from drawing a second bar with the original palette.
        return
    }
    val palette = LocalPalette.current
    // List order fixes the tab indices 0, 1, 2 that selected and onSelect use; a selected outside
    // that range highlights no tab.
    val tabs = listOf("sunny" to "今日", "auto_awesome_mosaic" to "发现", "school" to "备考")
    Row(
        modifier = modifier
            .width(300.dp)
            .height(66.dp)
            .shadow(18.dp, CircleShape, ambientColor = Color.Black.copy(0.07f), spotColor = Color.Black.copy(0.12f))
            .background(palette.chrome, CircleShape)
            .padding(5.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEachIndexed { index, (icon, label) ->
            val isSelected = index == selected
            // 66dp bar minus 5dp padding top and bottom leaves exactly 56dp; the three equal
            // weights split the 290dp inner width into about 96.7dp each.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) palette.fill else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(index) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Symbol(
                    icon,
                    27.sp,
                    if (isSelected) palette.accent else palette.label,
                )
                Txt(label, 12.sp, if (isSelected) palette.accent else palette.label, FontWeight.Medium)
            }
        }
    }
}
