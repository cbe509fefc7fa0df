package xyz.brinotro.ouimot.app.discover

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.feed.FeedModels
import xyz.brinotro.ouimot.app.feed.FeedView
import xyz.brinotro.ouimot.app.library.LibraryView
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Txt

/** Persists the chosen mode so a relaunch returns to it. */
private const val MODE_KEY = "discover.mode"

/** Host for the discovery space: shows either 日常 (the picture feed) or 词包 (the pack library),
 *  with an in-page tab switch between the two. The chosen mode is kept in shared preferences. */
@Composable
fun DiscoverRoot() {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("ouimot", Context.MODE_PRIVATE) }
    // Any stored string other than "feed" opens the library; a missing key falls back to "feed".
    var mode by remember { mutableStateOf(prefs.getString(MODE_KEY, "feed") ?: "feed") }

    // Leaving 日常 discards the feed's models.
    val onChange = remember(prefs) {
        { m: String ->
            if (mode == "feed" && m != "feed") FeedModels.discard()
            mode = m
            // apply() writes in the background; the in-memory state already holds the new mode.
            prefs.edit().putString(MODE_KEY, m).apply()
            Unit
        }
    }
    if (mode == "feed") {
        FeedView { DiscoverSwitch(mode, onChange, overPicture = true) }
    } else {
        LibraryView { DiscoverSwitch(mode, onChange, overPicture = false) }
    }
}

/** The 日常 ↔ 词包 switch: a two-position segmented control whose selected segment is marked
 *  by a pill.
 *
 *  Two treatments, one component: [overPicture] floats it on the photo as a translucent
 *  capsule; otherwise it sits on the chrome surface with a faint shadow.
 *
 *  The pill is placed by [BoxWithConstraints] at an absolute offset of one segment width per
 *  index. */
@Composable
private fun DiscoverSwitch(mode: String, onChange: (String) -> Unit, overPicture: Boolean) {
    val palette = LocalPalette.current
    val options = listOf("feed" to "日常", "packs" to "词包")
    // An unknown mode gives -1, clamped to 0, so the pill then marks 日常 while the library is
    // shown.
    val selectedIndex = options.indexOfFirst { it.first == mode }.coerceAtLeast(0)

    val height = if (overPicture) 32.dp else 48.dp
    val pad = if (overPicture) 2.dp else 4.dp

    val frame = Modifier.width(140.dp).height(height)
        .then(
            if (overPicture) Modifier.background(Color.White.copy(alpha = 0.16f), CircleShape)
            else Modifier
                .shadow(
                    10.dp, CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.06f),
                    spotColor = Color.Black.copy(alpha = 0.1f),
                )
                .background(palette.chrome, CircleShape)
        )
        .padding(pad)
    BoxWithConstraints(frame.semantics { contentDescription = "发现" }) {
        // maxWidth is measured inside the padding. For example, over a picture it is 140 - 2·2 =
        // 136dp, so each half is 68dp; otherwise it is 140 - 2·4 = 132dp, so each half is 66dp.
        val half = maxWidth / options.size
        // The pill sits under the selected segment.
        Box(
            Modifier
                .offset(x = half * selectedIndex.toFloat())
                .width(half)
                .fillMaxHeight()
                .background(if (overPicture) Color.White.copy(alpha = 0.26f) else palette.fill, CircleShape)
        )
        // Declared after the pill, so the labels draw on top of it.
        Row(Modifier.fillMaxSize()) {
            options.forEachIndexed { i, (value, label) ->
                val interaction = remember { MutableInteractionSource() }
                // Tapping the current segment does nothing, so onChange never receives the mode
                // already shown. The keys refresh the closure when mode changes.
                val onClick = remember(value, mode, onChange) { { if (value != mode) onChange(value); Unit } }
                val semantics: SemanticsPropertyReceiver.() -> Unit =
                    remember(i, selectedIndex) { { selected = i == selectedIndex } }
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clickable(interaction, null, role = Role.Tab, onClick = onClick)
                        .semantics(properties = semantics),
                    contentAlignment = Alignment.Center,
                ) {
                    Txt(
                        label, 15.sp,
                        if (overPicture) Color.White else palette.label,
                        FontWeight.Medium,
                        align = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
