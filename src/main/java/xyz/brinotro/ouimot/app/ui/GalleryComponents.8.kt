package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.content.MediaFile

/**
 * 表面演示页 = 高度阶梯、inset/card/well 修饰符 + 词图 + 音频按钮。
 */
@Composable
private fun SurfacesPage(samples: Samples) {
    val p = LocalPalette.current
    Page(Space.S) {
        // 高度阶梯
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Space.L)) {
            // There is one equally weighted box per Elevation entry, so adding entries narrows
            // every box in the row.
            Elevation.entries.forEach { e ->
                Box(Modifier.weight(1f).height(64.dp).elevation(e, RoundedCornerShape(Corner.inner)),
                    contentAlignment = Alignment.Center) {
                    Txt(e.name, IosTextStyle.footnote, p.secondary, FontWeight.Medium)
                }
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.M)) {
            Box(Modifier.weight(1f).inset(), contentAlignment = Alignment.TopStart) {
                Txt(".inset()", IosTextStyle.footnote, p.secondary)
            }
            Box(Modifier.weight(1f).card(), contentAlignment = Alignment.TopStart) {
                // The well is nested inside the card to show both modifiers together.
                Box(Modifier.well(pad = Space.S), contentAlignment = Alignment.TopStart) {
                    Txt(".well() in .card()", IosTextStyle.footnote, p.secondary)
                }
            }
        }

        // 词图：大图一张，下面一行小图覆盖有图、无图占位和无 LocalMedia 的情形
        WordPicture(
            image = samples.maisonPicture,
            description = samples.maisonAlt,
            aspectRatio = 1.6f,
            pop = true,
            elevation = Elevation.raised
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.Top
        ) {
            WordPicture(samples.etrePicture, "être", Modifier.weight(1f),
                cornerStyle = Style.innerCorner,
                elevation = Elevation.raised)
            // Both this picture and the next have a null image. Only this one passes fallback
            // text, so the two placeholders can be compared.
            WordPicture(image = null, description = "clé", modifier = Modifier.weight(1f), fallback = "clé")
            WordPicture(image = null, description = "无图", modifier = Modifier.weight(1f))
            // Only the fourth picture sees LocalMedia as null. The provider is scoped to this
            // block, so the other pictures keep the outer value.
            CompositionLocalProvider(LocalMedia provides null) {
                WordPicture(image = samples.cover, description = "封面", modifier = Modifier.weight(1f))
            }
        }

        // 音频按钮：有音频 / 文件缺失
        Row(
            Modifier.fillMaxWidth().padding(vertical = Space.S),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SpeakerButton(samples.maisonSound, emphasized = true)
            // This reference is built by hand instead of taken from samples, so the second button
            // shows the missing-file case.
            SpeakerButton(MediaFile(MediaFile.Kind.wordAudio, "0".repeat(64), "mp3", 1))
        }
    }
}

private fun buttonsPageNestedLambda(i: Int, state: MutableIntState) {
    buttonsPageLambda2(state, i)
}
