package xyz.brinotro.ouimot.app.feed

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.content.MediaFile

/** Round avatar: a translucent disc, the picture cropped into it once loaded,
 *  and a white rim on top. Hidden from accessibility. */
@Composable
fun FeedAvatar(file: MediaFile, size: Dp = 40.dp) {
    val picture = rememberPicture(file)
    // Children draw in order, so the rim declared last sits over the picture.
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.White.copy(alpha = 0.18f)).clearAndSetSemantics { },
        contentAlignment = Alignment.Companion.TopStart,
    ) {
        // Until a picture is available, only the disc and rim show.
        if (picture != null) {
            // Crop scales the picture to cover the whole square and trims the overflow, so a
            // non-square picture fills the circle without gaps. The description is null because
            // the outer box clears all semantics anyway.
            Image(
                picture, null, Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
        // Inner glass rim.
        Box(
            Modifier.fillMaxSize().border(1.dp, Color.White.copy(alpha = 0.6f), CircleShape),
        )
    }
}
