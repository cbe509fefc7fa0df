package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.media.MediaCache

@Composable
fun ComponentsGallery(page: Int) {
    val context = LocalContext.current
    // Remembered so recomposition keeps one cache instance.
    val media = remember {
        MediaCache(
            URI("https://media.example/media/"),
            File(context.cacheDir, "media"),
        )
    }
    val speaker = rememberSpeaker()
    val samples = remember { mutableStateOf<Samples?>(null) }
    // Keyed on Unit, so samples load once per entry into composition, off the main thread.
    LaunchedEffect(Unit) {
        samples.value = withContext(Dispatchers.IO) { loadSamples(context) }
    }
    CompositionLocalProvider(LocalMedia provides media, LocalSpeaker provides speaker) {
        Box(Modifier.fillMaxSize().paper()) {
            // Until loading finishes, the Box shows only the paper background and no page.
            val s = samples.value ?: return@Box
            when (page) {
                1 -> WordPage(s)
                2 -> FiguresPage()
                3 -> ListsPage()
                4 -> ButtonsPage(s)
                5 -> SurfacesPage(s)
                6 -> TypePage(s)
                else -> SymbolsPage()
            }
        }
    }
}

// ── chrome ────────────────────────────────────────────────────────────────

/** Scrollable page column below the status bar. */
@Composable
private fun Page(
    top: Dp = Space.L,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding placed after verticalScroll sits inside the scrolled content, so the status-bar
    // inset scrolls away with the page.
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.M),
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = Space.Page)
            .padding(top = top, bottom = Space.Xl),
    ) { content() }
}


/** Shifts the content up by [by] and shrinks its measured height by the same amount. */
private fun Modifier.raised(by: Dp): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    val shift = by.roundToPx()
    // Example: by = 8dp at density 2 gives shift 16px; a 100px child reports 84px and is drawn
    // 16px higher, so whatever follows it moves up by 16px too.
    layout(p.width, p.height - shift) { p.place(0, -shift) }
}
