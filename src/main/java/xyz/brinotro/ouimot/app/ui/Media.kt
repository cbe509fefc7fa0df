/*
 * Compose pieces for a word's media: a picture that loads a MediaFile bitmap through Pictures with
 * the MediaCache from LocalMedia, and a speaker button that plays a file through the Speaker from
 * LocalSpeaker. WordPicture keeps its loaded bitmap paired with the file it came from. A failure
 * is recorded for one specific file, so a change of file never shows a stale image or a stale
 * failure. While loading it shows a progress view, and after a failure or with no file it shows a
 * placeholder. SpeakerButton needs a Speaker provided above it, normally the one from
 * rememberSpeaker. It animates a wave symbol for as long as the speaker reports playing.
 */
package xyz.brinotro.ouimot.app.ui

import android.os.Build
import android.graphics.Bitmap
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.media.MediaCache

/*
 * 쓰는 곳
 *  - [WordPicture]: 미디어 그림. 불러오기는 Pictures가 [LocalMedia]의 캐시로 한다.
 *  - [SpeakerButton]: 파형 확성기 버튼. 크기는 [large]로 정한다.
 *    아래 [rememberSpeaker]는 발음기를 만들고 화면이 사라지면 놓아준다.
 */

/** 앱 전역 미디어 캐시. 제공되지 않으면 null이고, 그림을 불러오지 않는다. */
val LocalMedia = staticCompositionLocalOf<MediaCache?> { null }

/** 앱 전역 발음기. [rememberSpeaker]로 제공해야 한다. */
val LocalSpeaker = staticCompositionLocalOf<Speaker> {
    // Reading LocalSpeaker with no provider above it throws while composing, so a missing provider
    // fails at once and is never silent.
    error("no speaker here: provide rememberSpeaker()")
}

/**
 * 단어 그림. 그림이 없으면 불러오는 동안 진행 표시, 실패하거나 파일이 없으면 [placeholder] 글자 또는 사진 심볼을 보인다.
 * [whole]일 때 그림 전체를 보이되 여백은 그림 색 블러(Android 12 미만은 축소-확대 트릭)로 채운다.
 */
@Composable
fun WordPicture(
    file: MediaFile?,
    description: String,
    modifier: Modifier = Modifier,
    shape: Float = 1f,
    corner: Dp? = null,
    whole: Boolean = false,
    elevation: Elevation? = null,
    placeholder: String? = null,
) {
    val palette = LocalPalette.current
    val media = LocalMedia.current
    // The remember has no key, so this state outlives changes of file. Keeping the file next to
    // the bitmap lets the code below ignore a bitmap that belongs to a previous file.
    val loaded = remember { mutableStateOf<Pair<MediaFile, ImageBitmap>?>(null) }
    // Failure is tied to one file. A new file therefore shows progress again instead of inheriting
    // the old failure.
    val failedFor = remember { mutableStateOf<MediaFile?>(null) }
    // 그림 폭을 재서 corner가 없을 때 모서리 반경을 정한다.
    val widthPx = remember { mutableIntStateOf(0) }
    // The bitmap loaded here is used only when its file equals the current one; otherwise
    // Pictures.ready(f) decides. A null file always yields null.
    val synced = file?.let { f -> loaded.value?.takeIf { it.first == f }?.second ?: Pictures.ready(f) }
    val failed = file != null && failedFor.value == file
    // widthPx is 0 until the first onSizeChanged, so the corner is first derived from 0.dp and
    // recomputed once the width is known.
    val pictureCorner = corner ?: Style.pictureCorner(LocalDensity.current.run { widthPx.intValue.toDp() })

    // Keyed on file and media, so a change of either cancels the running load and starts one for
    // the new pair.
    LaunchedEffect(file, media) {
        val f = file ?: return@LaunchedEffect
        // With no media cache nothing is loaded and failedFor stays unset, so a non-null file
        // keeps showing ProgressView below.
        if (loaded.value?.first == f || media == null) return@LaunchedEffect
        val bitmap = Pictures.load(f, media)
        // A null bitmap marks only this file as failed; a success replaces the pair as a whole.
        if (bitmap != null) loaded.value = f to bitmap else failedFor.value = f
    }

    val pictureShape = RoundedCornerShape(pictureCorner)
    // 그림자는 clip에 잘리지 않도록 clip 앞에서 건다.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(shape)
            .onSizeChanged { widthPx.intValue = it.width }
            .then(if (elevation != null) Modifier.elevation(elevation, pictureShape) else Modifier)
            .clip(pictureShape)
            .background(palette.well)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, so the inner Images pass
                // contentDescription null and this box is read as a single image.
                contentDescription = description
                role = Role.Image
            },
        contentAlignment = Alignment.Center,
    ) {
        // 이미지 유무가 갈릴 때만 페이드.
        Crossfade(
            targetState = synced != null,
            animationSpec = tween(250, easing = Style.Motion.easeOut),
            label = "picture",
        ) { hasImage ->
            when {
                // synced is checked again because hasImage is the Crossfade state of the content
                // being drawn. An outgoing image frame can still carry true after synced became
                // null, and it then falls through to the later branches.
                hasImage && synced != null && whole -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    BlurredFill(synced)
                    Image(
                        bitmap = synced,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                hasImage && synced != null -> Image(
                    bitmap = synced,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Loading means a file exists and has not failed for that same file.
                !failed && file != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    ProgressView()
                }
                // Reached when there is no file or its load failed; placeholder text takes
                // precedence over the photo symbol.
                placeholder != null -> Box(
                    Modifier.fillMaxSize().background(palette.cream),
                    contentAlignment = Alignment.Center,
                ) {
                    Txt(
                        text = placeholder,
                        size = 120.sp,
                        color = palette.label.copy(alpha = 0.15f),
                        weight = FontWeight.Normal,
                        family = LocalFonts.current.serif,
                        modifier = Modifier.padding(horizontal = Space.m).minimumScaleFactor(0.2f),
                        maxLines = 1,
                    )
                }
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Symbol("photo", symbolSize(IosTextStyle.largeTitle), palette.tertiary, false, weight = FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * Draws the bitmap cropped and scaled up beneath the Fit image, so the letterbox bands show the
 * picture's own colours. API 31+ uses Modifier.blur; older versions instead stretch a
 * 16-pixel-wide copy with low filter quality.
 */
@Composable
private fun BlurredFill(bitmap: ImageBitmap) {
    val enlarge = Modifier
        .fillMaxSize()
        .graphicsLayer {
            // 가장자리 번짐을 가리는 약간의 확대.
            scaleX = 1.15f
            scaleY = 1.15f
        }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = enlarge.blur(18.dp, edgeTreatment = BlurredEdgeTreatment.Rectangle),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Keyed on bitmap, so the small copy is made once per bitmap and not on every
        // recomposition.
        val tiny = remember(bitmap) {
            val source = bitmap.asAndroidBitmap()
            val width = 16
            // Multiplying before dividing keeps integer precision: 400x300 gives 16*300/400 = 12.
            // A 2000x20 source gives 0, which is raised to 1 because createScaledBitmap needs a
            // positive height.
            val height = (width * source.height / source.width).coerceAtLeast(1)
            Bitmap.createScaledBitmap(source, width, height, true).asImageBitmap()
        }
        Image(
            bitmap = tiny,
            contentDescription = null,
            modifier = enlarge,
            contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.Low,
        )
    }
}

/** 발음기를 만들고 화면이 사라질 때 놓아준다. */
@Composable
fun rememberSpeaker(): Speaker {
    val context = LocalContext.current
    // Created once per composition lifetime with the context of that moment; keys do not recreate
    // it.
    val speaker = remember { Speaker(context) }
    // Releasing on dispose frees the speaker when this composable leaves the composition, and no
    // earlier.
    DisposableEffect(speaker) { onDispose { speaker.release() } }
    return speaker
}

/**
 * 파형 확성기 버튼. 재생 중에는 파형 심볼이 돈다.
 * [large]면 120dp 원에 48sp 심볼, 10% 바탕 원과 바깥 링을 그린다.
 */
@Composable
fun SpeakerButton(file: MediaFile?, modifier: Modifier = Modifier, large: Boolean = false) {
    val palette = LocalPalette.current
    val speaker = LocalSpeaker.current
    val media = LocalMedia.current
    // Only the small size follows font scale: at 1.3 it is 44 * 1.3 = 57.2dp, while large stays
    // 120dp.
    val diameter = if (large) 120.dp else 44.dp * LocalDensity.current.fontScale
    val wave = remember { mutableIntStateOf(2) } // 파형 단계, 2는 volume_up
    val playing = speaker.isPlaying
    // Restarts whenever the isPlaying value read during composition changes. The loop polls
    // speaker.isPlaying every 220 ms and steps 2 to 0 to 1 to 2, so the symbol goes mute, down,
    // up, and back to 2 when playback ends.
    LaunchedEffect(playing) {
        wave.intValue = 2
        while (speaker.isPlaying) {
            wave.intValue = (wave.intValue + 1) % 3
            delay(220)
        }
        wave.intValue = 2
    }
    // unavailable overrides the animation, so volume_off shows whatever the wave step is.
    val symbolName = if (speaker.unavailable) "volume_off" else listOf("volume_mute", "volume_down", "volume_up")[wave.intValue]

    Box(
        modifier = modifier
            .size(diameter)
            .pressable(enabled = file != null) { speaker.play(file, media) }
            .clearAndSetSemantics {
                contentDescription = "播放发音"
                role = Role.Button
            }
            .drawBehind {
                // 바탕 원: 기본 12%, large에선 10%.
                val sparkle = if (large) 0.10f else 0.12f
                drawCircle(palette.accent.copy(alpha = sparkle))
                if (large) {
                    // 버튼 원보다 10dp 바깥으로 넘어서는 링.
                    val ring = 1.dp.toPx()
                    // The radius is half the button plus 10dp minus half the stroke, so the
                    // stroke's outer edge sits exactly 10dp outside. At 120dp the centre line is
                    // at 69.5dp and the outer edge at 70dp.
                    drawCircle(
                        color = palette.accent.copy(alpha = 0.18f),
                        radius = size.minDimension / 2f + 10.dp.toPx() - ring / 2f,
                        style = Stroke(width = ring),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Symbol(
            name = symbolName,
            size = if (large) 48.sp else symbolSize(IosTextStyle.title3),
            color = palette.accent,
            weight = FontWeight.Medium,
        )
    }
}
