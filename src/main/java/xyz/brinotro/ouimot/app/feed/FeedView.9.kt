package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalMedia
import xyz.brinotro.ouimot.app.ui.Pictures
import xyz.brinotro.ouimot.app.ui.ProgressView
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.MediaFile

@Composable
fun FeedPicture(file: MediaFile, description: String, modifier: Modifier = Modifier) {
    val bitmap = rememberPicture(file)

    Box(
        modifier = modifier
            .background(Color.Black)
            .clearAndSetSemantics {
                contentDescription = description
                role = Role.Image
            },
        contentAlignment = Alignment.Center,
    ) {
        // The spinner shows until a bitmap is available.
        bitmap?.let { loaded ->
            Image(
                bitmap = loaded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: ProgressView(color = Color.White)
    }
}

// Starts with the already prepared picture, if any, and loads it from the media cache otherwise.
@Composable
private fun rememberPicture(file: MediaFile?): ImageBitmap? {
    val cache = LocalMedia.current
    // Keyed on file, so a new file starts from its own ready picture (or null) rather than keeping
    // the previous bitmap.
    val bitmap = remember(file) {
        mutableStateOf(file?.let { Pictures.ready(it) })
    }

    LaunchedEffect(file, cache) {
        val source = file
        // Skips loading when there is no file, no media cache, or the picture was already ready.
        // Re-keying on cache means a cache that becomes available later still triggers the load.
        if (source == null || cache == null || bitmap.value != null) return@LaunchedEffect
        // A null result leaves the spinner showing. Nothing retries until file or cache changes.
        Pictures.load(source, cache)?.let { bitmap.value = it }
    }

    return bitmap.value
}

@Composable
private fun FeedEndView() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(Space.page)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(Space.m, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SfSymbol(
            "checkmark.circle",
            size = 44.sp,
            color = Color.White.copy(alpha = 0.8f),
            weight = FontWeight.Normal,
        )
        Txt(
            "今天的日常都看过了",
            style = IosTextStyle.title3,
            color = Color.White,
            weight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Txt(
            "明天还有新的；看过的帖子过几天会再出现。",
            style = IosTextStyle.callout,
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
        )
    }
}
