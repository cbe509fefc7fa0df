/*
 * Loads sample content once and shows one of several demo pages, chosen by a page number, built
 * from the app's shared design components. ComponentsGallery creates a media cache and a speaker
 * and publishes both through composition locals, so every page and component below can reach them.
 * It also starts loadSamples on the IO dispatcher. The loaded Samples live in a single state
 * holder; until it turns non-null only the paper background is drawn, and if loading fails it
 * stays null. Each page is a column of cards filled with fixed demo values, and some pages add
 * words, pictures and sounds taken from Samples.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import android.content.Context
import android.util.Log
import xyz.brinotro.ouimot.app.platform.ContentPack
import xyz.brinotro.ouimot.content.ContentStore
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.FlowRow
import xyz.brinotro.ouimot.content.MediaFile
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.MutableState
/**
 * Installs the content pack, opens a ContentStore on it and builds Samples from that store. Any
 * exception thrown along the way is logged under the tag "Gallery" and becomes a null result, so
 * callers see only a Samples object or null.
 */
suspend fun loadSamples(context: Context): Samples? =
    runCatching { Samples(ContentStore(ContentPack.install(context))) }
        .onFailure { Log.e("Gallery", "content", it) }
        .getOrNull()

/**
 * Page numbers map as 1 word, 2 figures, 3 lists, 4 buttons, 5 surfaces, 6 type and 8 the public
 * lists page with zero padding. Every other value, including 7, 0 and negatives, falls to the
 * symbols page.
 */
@Composable
fun ComponentsGallery(page: Int) {
    val context = LocalContext.current
    // remember has no keys, so the cache is built once per entry into composition; its directory
    // sits under the app's cache dir, which the system may clear.
    val media = remember {
        MediaCache(
            URI("https://media.example/media/"),
            File(context.cacheDir, "media"),
        )
    }
    // Provided below as LocalSpeaker, so components that read that local get this one instance.
    val speaker = rememberSpeaker()
    val samples = remember { mutableStateOf<Samples?>(null) }
    // Keyed on Unit, the load runs once per entry into composition. The install work runs on
    // Dispatchers.IO, and the result is written to state back on the effect's own dispatcher,
    // which triggers recomposition.
    LaunchedEffect(Unit) {
        samples.value = withContext(Dispatchers.IO) { loadSamples(context) }
    }
    CompositionLocalProvider(LocalMedia provides media, LocalSpeaker provides speaker) {
        Box(Modifier.fillMaxSize().paper()) {
            // While samples is null this early return leaves the Box painted but empty. Pages that
            // need no samples also wait for the load.
            val s = samples.value ?: return@Box
            when (page) {
                1 -> WordPage(s)
                2 -> FiguresPage()
                3 -> ListsPage()
                4 -> ButtonsPage(s)
                5 -> SurfacesPage(s)
                6 -> TypePage(s)
                8 -> ListsPage(PaddingValues())
                else -> SymbolsPage()
            }
        }
    }
}

// ── chrome ────────────────────────────────────────────────────────────────

/** Scrollable page column below the status bar. */
@Composable
private fun Page(
    top: Dp = Space.l,
    content: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll comes before the paddings, so the status-bar and page insets are part of the
    // scrolled content and scroll away with it. top defaults to Space.l; callers here pass Space.s
    // or an inset taken from PaddingValues.
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.m),
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = Space.page)
            .padding(top = top, bottom = Space.xl),
    ) { content() }
}


/** Shifts the content up by [by] and shrinks its measured height by the same amount. */
private fun Modifier.raised(by: Dp): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    // Example: by = 24dp at density 2 gives shift = 48px. Content measured at 200px tall reports
    // 152px and is placed at y = −48, so it draws 48px higher and the next sibling also starts
    // 48px earlier.
    val shift = by.roundToPx()
    layout(p.width, p.height - shift) { p.place(0, -shift) }
}

// The word page: a scrolling page with a picture, the French word, its meaning and several styled cards.
@Composable
private fun WordPage(samples: Samples) {
    val c = LocalPalette.current
    // Scrolls its own Column instead of using Page, so the picture runs edge to edge with no
    // status-bar or page inset, and the bottom spacing is added by hand.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box {
            // A zero corner keeps the picture square against the screen sides. The placeholder
            // passed in is the word's displayed French form.
            WordPicture(samples.maisonPicture, samples.maisonAlt, corner = 0.dp, placeholder = samples.maison.displayFr)
            // fade to the page colour at both edges so the picture eases into the background
            Box(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().height(110.dp)
                    .background(Brush.verticalGradient(listOf(c.page.copy(alpha = if (c.isDark) 0.6f else 0.2f), c.page.copy(alpha = 0f)))),
            )
            // The bottom fade ends fully opaque in the page colour, so the picture's lower edge
            // melts into the page. The top fade starts at 0.6 alpha on dark palettes and 0.2 on
            // light ones.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(96.dp)
                    .background(Brush.verticalGradient(listOf(c.page.copy(alpha = 0f), c.page.copy(alpha = 0.7f), c.page))),
            )
        }

        // raised(Space.xl) pulls the headword block up over the faded bottom of the picture and
        // shrinks its reported height by the same amount, so the cards below move up with it. The
        // bottom padding sits inside raised and is shifted too.
        Column(
            Modifier.padding(horizontal = Space.xs).raised(Space.xl).padding(bottom = Space.s),
            verticalArrangement = Arrangement.spacedBy(Space.s),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // CenterEnd pins the speaker button to the right edge, on top of the word. The word's
            // 52dp padding on both sides keeps the text clear of the button while it stays
            // centred.
            Box(contentAlignment = Alignment.CenterEnd) {
                FrenchWord(samples.maison, Modifier.padding(horizontal = 52.dp), prominent = true)
                SpeakerButton(samples.maisonSound)
            }
            // The Chinese meaning with its part of speech, a small gap below the word.
            MeaningText(samples.maison.zh, Modifier.padding(top = Space.xxs), pos = samples.maison.pos)
        }

        Column(Modifier.padding(horizontal = Space.page), verticalArrangement = Arrangement.spacedBy(Space.m)) {
            // The example card shows the French sentence at title3 with a 28sp line height, then a
            // fixed accent label that is only text here.
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                CardHeader("例句", "text.quote")
                Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                    Txt(
                        AnnotatedString(samples.maison.exampleFr),
                        Style.sentence(IosTextStyle.title3).copy(lineHeight = 28.sp),
                        c.label,
                    )
                    Txt("看中文", IosTextStyle.footnote, c.accent, FontWeight.SemiBold)
                }
            }

            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                CardHeader("助记", "lightbulb.fill")
                samples.maisonHook?.let { HookLine(it) }
                // The divider is drawn only when both a hook line and a non-empty mnemonic are
                // present, so a card with just one of them has no stray rule.
                if (samples.maisonHook != null && samples.maison.mnemonic.isNotEmpty()) RowDivider(inset = 0.dp)
                if (samples.maison.mnemonic.isNotEmpty()) {
                    Txt(samples.maison.mnemonic, IosTextStyle.callout, c.label)
                }
            }

            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
                CardHeader("我的笔记", "square.and.pencil")
                // The notes card holds only tertiary placeholder text.
                Txt("写下你自己的记法", IosTextStyle.body, c.tertiary)
            }

            // Page's bottom padding does not apply here, so this spacer gives the last card room
            // at the bottom.
            Spacer(Modifier.height(Space.xl))
        }
    }
}

@Composable
private fun FiguresPage() {
    val palette = LocalPalette.current
    // Starts at 3 and feeds the first statistic below. Because it is state, a change to it would
    // update that figure.
    var reviews by remember { mutableIntStateOf(3) }
    Page(Space.s) {
        // The memory hero card shows the figure 10 beside a full ring labelled 100%.
        Column(Modifier.card(Space.hero), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            CardHeader("记忆", "brain.head.profile")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.m)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BigNumber(10, size = 56f)
                    Txt("个词，你现在大概还记得", IosTextStyle.subheadline, palette.secondary, FontWeight.Medium)
                }
                // The ring fills the 84dp box and the percentage text is centred in the same box,
                // so the text sits inside the ring.
                Box(Modifier.size(84.dp), contentAlignment = Alignment.Center) {
                    // A value of 1.0 draws the whole ring, matching the 100% label.
                    ActivityRings(listOf(RingValue("kept", 1.0, palette.memory)), Modifier.fillMaxSize(), lineWidth = 10.dp)
                    Txt(
                        AnnotatedString("100%"),
                        Style.font(IosTextStyle.subheadline, FontWeight.Bold, LocalFonts.current.figure, true),
                        palette.label,
                    )
                }
            }
            // The footnote tells the reader the count estimates recall and is not the number of
            // words studied.
            Txt("学过 10 个。这个数按每个词此刻还记得的把握估算，不是学过的词数。", IosTextStyle.footnote, palette.secondary)
        }

        Column(
            Modifier.card(Space.hero),
            verticalArrangement = Arrangement.spacedBy(Space.l),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Three values: reviews full at 1.0, new words at 0.62 and minutes at 0.35, each in
            // its own palette colour. The rings are 20dp wide with Space.xxs between them, in a
            // 196dp-wide box.
            ActivityRings(
                listOf(
                    RingValue("reviews", 1.0, palette.reviews),
                    RingValue("new", 0.62, palette.newWords),
                    RingValue("minutes", 0.35, palette.minutes),
                ),
                lineWidth = 20.dp,
                spacing = Space.xxs,
                modifier = Modifier
                    .padding(top = Space.xs)
                    .width(196.dp),
            )
            // Three equal-weight columns, one per triple, in the same order and colours as the
            // rings above.
            Row(Modifier.fillMaxWidth()) {
                // Each entry: value, label, (accent color, unit)
                val items = listOf(
                    Triple(reviews, "今天作答", palette.reviews to "次"),
                    Triple(10, "新词", palette.newWords to "个"),
                    Triple(2, "用时", palette.minutes to "分钟"),
                )
                // style is the Pair: first is the accent colour for the dot, number and unit;
                // second is the unit text.
                items.forEach { (value, label, style) ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(7.dp).background(style.first, RoundedCornerShape(50)))
                            Txt(label, IosTextStyle.subheadline, palette.secondary, FontWeight.SemiBold)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalAlignment = Alignment.Top) {
                            // Number and unit both align by baseline, so the 30-size figure and
                            // the footnote unit share one text baseline instead of following the
                            // Row's top alignment.
                            BigNumber(value, Modifier.alignByBaseline(), size = 30f, color = style.first)
                            Txt(style.second, IosTextStyle.footnote, style.first, FontWeight.SemiBold, modifier = Modifier.alignByBaseline())
                        }
                    }
                }
            }
            TintedButton("再学 5 个新词")
        }

        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            CardHeader("记忆", "brain.head.profile")
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Txt("你现在记得", IosTextStyle.subheadline, palette.secondary)
                BigNumber(10, unit = "个词")
            }
            CapsuleProgress(0.4, Modifier, 0.15)
            // A second bar at 75% in the new-words colour, 5dp high.
            CapsuleProgress(0.75, tint = palette.newWords, height = 5.dp)
        }
    }
}

@Composable
private fun ListsPage() {
    val palette = LocalPalette.current
    Page(Space.s) {
        Column(Modifier.card(Space.hero)) {
            CardHeader("最近练习", "clock.arrow.circlepath")
            listOf(
                Triple("ramen", "拉面", true),
                Triple("sushi", "寿司", null),
                Triple("tofu", "豆腐", null),
            ).forEachIndexed { i, (id, meaning, weak) ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The id uses monospaced digits, semibold, on a single line, with the
                        // meaning in footnote below it.
                        Txt(id, IosTextStyle.body, palette.label, FontWeight.SemiBold, monospacedDigits = true, maxLines = 1)
                        Txt(meaning, IosTextStyle.footnote, palette.secondary, maxLines = 1)
                    }
                    // The weighted spacer pushes the arrow to the row's end.
                    Spacer(Modifier.weight(1f))
                    Symbol("arrow.right", 14.sp, palette.tertiary, weight = FontWeight.SemiBold)
                }
                // With three rows, i < 2 draws dividers after rows 0 and 1 only, so none trails
                // the last row.
                if (i < 2) RowDivider(inset = 0.dp)
            }
            // clip comes before background so the fill follows the circle shape. padding comes
            // after background, so the 13dp padding is inside the filled pill.
            Row(Modifier.clip(CircleShape).background(palette.fill).fillMaxWidth().padding(13.dp), horizontalArrangement = Arrangement.Center) {
                Symbol("clock.arrow.circlepath", 14.sp, palette.label)
                Spacer(Modifier.width(Space.xxs))
                Txt("完整历史", IosTextStyle.headline, palette.label, FontWeight.SemiBold)
            }
        }

        Column(Modifier.card(Space.hero)) {
            CardHeader("单元", "list.bullet", chevron = true)
            listOf(
                Triple("日常用语", "2/14", 2 to 14),
                Triple("食物", "1/10", 1 to 10),
                Triple("高频动词", "0/16", 0 to 16),
            ).forEachIndexed { i, (name, frac, ratio) ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    // The weight lets the name and the bar take whatever width the chevron leaves.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xxs)) {
                            Txt(name, IosTextStyle.body, palette.label, FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
                            Txt(frac, IosTextStyle.footnote, palette.secondary, monospacedDigits = true)
                        }
                        CapsuleProgress(ratio.first.toDouble() / ratio.second, height = 5.dp)
                    }
                    Symbol("chevron.right", 12.sp, palette.tertiary, weight = FontWeight.Bold)
                }
                // Same rule as above: dividers appear only between the three rows.
                if (i < 2) RowDivider(inset = 0.dp)
            }
        }
    }
}

/**
 * The public lists page takes its top inset from contentPadding and ignores the other sides. The
 * gallery passes empty PaddingValues, which gives zero top padding.
 */
@Composable
fun ListsPage(contentPadding: PaddingValues) {
    val palette = LocalPalette.current
    Page(contentPadding.calculateTopPadding()) {
        SectionTitle("情境")
        Row(
            modifier = Modifier.card(),
            horizontalArrangement = Arrangement.spacedBy(Space.m),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Glyph("map", IosTextStyle.title2)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
                Txt("情境任务", IosTextStyle.headline)
                Txt("12 个主题 · 24 个任务包", IosTextStyle.subheadline, color = palette.secondary)
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.xs)
                ) {
                    // 0.25 matches the 6/24 label beside it.
                    CapsuleProgress(0.25, Modifier.weight(1f), height = 5.dp)
                    Txt("6/24", IosTextStyle.caption, color = palette.secondary, monospacedDigits = true)
                }
            }
            Symbol("chevron_right", symbolSize(IosTextStyle.footnote), palette.tertiary, false, weight = FontWeight.SemiBold)
        }

        // The total equals the row counts below: 288 + 96 + 96 + 48 + 48 = 576.
        SectionTitle("技能练习", trailing = "共 576 题")
        Column(modifier = Modifier.fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(Corner.card))
            .hairline(RoundedCornerShape(Corner.card))
        ) {
            // Each entry pairs a symbol with a (label, count) pair. Dividers go only between rows
            // (i > 0) and are indented by Space.m + Glyph.width + Space.s, so they start past the
            // icon column.
            listOf(
                "text.book.closed" to ("词汇" to 288),
                "headphones" to ("听力" to 96),
                "book" to ("阅读" to 96),
                "pencil.line" to ("写作" to 48),
                "bubble.left.and.bubble.right" to ("口语" to 48)
            ).forEachIndexed { i, (symbol, countPair) ->
                if (i > 0) RowDivider(inset = Space.m + Glyph.width + Space.s)
                // Each row gets a click handler that does nothing.
                CardRow(modifier = Modifier.rowButton {}) {
                    Symbol(symbol, symbolSize(IosTextStyle.body), palette.system.orange)
                    Txt(countPair.first, IosTextStyle.body, modifier = Modifier.weight(1f))
                    // The count uses monospaced digits followed by the question unit.
                    Txt("${countPair.second} 题", IosTextStyle.subheadline, color = palette.secondary, monospacedDigits = true)
                    Symbol("chevron_right", symbolSize(IosTextStyle.footnote), palette.tertiary, weight = FontWeight.SemiBold)
                }
            }
        }
        CardFooter("按情境练，按技能练，再用模拟考计时测一遍。题目都是为练习独立编写的，不是官方考题。")

        // Measure wider than the page by the page inset on both sides and shift left,
        // so the group spans edge to edge.
        Box(
            Modifier
                .padding(horizontal = 0.dp)
                .layout { m, constraints ->
                    val placeable = m.measure(
                        constraints.copy(maxWidth = constraints.maxWidth + Space.page.roundToPx() * 2)
                    )
                    // Example: with maxWidth 1000px and Space.page rounding to 40px, the child may
                    // measure up to 1080px. The box still reports 1000px and places the child at x
                    // = −40, so the child spills 40px past each side.
                    layout(constraints.maxWidth, placeable.height) {
                        placeable.place(-Space.page.roundToPx(), 0)
                    }
                }
        ) {
            // Four rows: progress with a value and chevron, an easy plan with a subtitle, an exam
            // date with a chevron, and a dictation switch.
            Group {
                GroupRow(
                    "chart.bar.fill",
                    palette.memory,
                    "进度",
                    trailing = {
                        Txt("今天 65%", IosTextStyle.body, color = LocalPalette.current.secondary, monospacedDigits = true)
                        Symbol("chevron_right", symbolSize(IosTextStyle.footnote), LocalPalette.current.tertiary, weight = FontWeight.SemiBold)
                    }
                )
                GroupRow(
                    "leaf.fill",
                    palette.system.green,
                    "轻松",
                    subtitle = "约 10 分钟，最多 5 个新词"
                )
                GroupRow(
                    "calendar",
                    palette.system.red,
                    "我有考试日期",
                    trailing = {
                        Symbol("chevron_right", symbolSize(IosTextStyle.footnote), LocalPalette.current.tertiary, weight = FontWeight.SemiBold)
                    }
                )
                // The switch is fixed on and its change handler does nothing, so it shows a static
                // state.
                GroupRow(
                    "brain.head.profile",
                    palette.system.indigo,
                    "拼写题默拼",
                    hairline = true,
                    trailing = {
                        IosSwitch(true, {})
                    }
                )
            }
        }
    }
}

// status: 1 = in progress, 0 = done, anything else shows no chip.
@Composable
private fun RowScope.ListsCardRow(
    glyph: String,
    status: Int,
    palette: Palette,
    sample: Pair<String, String>,
) {
    // The glyph comes first, then a weighted column, which pushes any status chip to the row's
    // end.
    Glyph(glyph)
    Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Txt(sample.first, IosTextStyle.body, weight = FontWeight.Medium)
        // The count is shown as a caption followed by the question unit.
        Txt("${sample.second} 题", IosTextStyle.caption, color = palette.secondary)
    }
    // Status values 1 and 0 are exclusive, so at most one chip appears.
    if (status == 1) Chip("进行中", color = palette.caution)
    if (status == 0) Chip("已完成", color = palette.good, icon = "checkmark")
}

@Composable
private fun ButtonsPage(samples: Samples) {
    val palette = LocalPalette.current
    // −1 means no choice has been made yet; a choice sets the value to 0 or 1.
    val clicked = remember { mutableIntStateOf(-1) }
    // The condition lambda holds only for values 0 or above, so the initial −1 does not count
    // while picking a choice does.
    SensoryFeedback(Style.Haptic.choose, clicked.readState()) { _, n -> n >= 0 }
    // The palette, the samples and the shared choice state are all passed into the column content.
    Page(Space.s) { ButtonsPageContent(palette, samples, clicked) }
}

/**
 * Reads intValue during composition, so ButtonsPage subscribes to the state and recomposes when a
 * choice changes it.
 */
private fun MutableIntState.readState(): Int = intValue

/**
 * Writes to state on click, while ButtonsPage reads the same state; the two share it through this
 * parameter.
 */
@Composable
private fun ColumnScope.ButtonsPageContent(
    palette: Palette,
    samples: Samples,
    state: MutableIntState,
) {
    // Shows the primary and secondary styles side by side, then tinted variants in the default and
    // indigo tints.
    PrimaryButton("开始")
    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
        SecondaryButton("没想起来", Modifier.weight(1f), systemImage = "xmark")
        PrimaryButton("想对了", Modifier.weight(1f), "checkmark", false)
    }
    TintedButton("再学 5 个新词")
    TintedButton("保存", tint = palette.system.indigo)

    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
        // remember(i) keeps one click lambda per index across recompositions. Tapping "un
        // appartement" sets the shared state to 1, which ButtonsPage reads for its feedback.
        listOf("une maison", "un appartement").forEachIndexed { i, s ->
            // Selecting a choice stores its index in the shared state.
            ChoiceButton(s, Modifier.weight(1f), onClick = remember(i) { { state.intValue = i } })
        }
    }
    // FlowRow moves chips to the next line when they overflow the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Chip("48 个词", icon = "character.book.closed.fill")
        Chip("学过 12 个", color = palette.newWords, icon = "checkmark")
        Chip("进行中", color = palette.caution)
        Chip("12 / 24", color = palette.good)
        WordKind(samples.maison)
    }
    // A hook line appears only for a word that has a hook.
    samples.maisonHook?.let { HookLine(it) }
    samples.etreHook?.let { HookLine(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.m), verticalAlignment = Alignment.CenterVertically) {
        // Only the first tile overrides its size, to 44dp.
        SymbolTile("arrow.triangle.merge", palette.system.orange, size = 44.dp)
        SymbolTile("person.crop.circle.fill", palette.system.blue)
        SymbolTile("internaldrive.fill", palette.system.gray)
        SymbolTile("hand.raised.fill", palette.system.blue)
        Glyph("timer")
        Glyph("clock.arrow.circlepath")
        ProgressView()
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.l), verticalAlignment = Alignment.CenterVertically) {
        TightLabel("想对了", "checkmark", IosTextStyle.subheadline, color = palette.secondary,
            weight = FontWeight.SemiBold)
        TightLabel("原文依据", "text.quote", IosTextStyle.caption, color = palette.secondary,
            weight = FontWeight.SemiBold)
        // The same sound as on the word page, at the default button size.
        SpeakerButton(samples.maisonSound)
    }

}

/**
 * 表面演示页 = 高度阶梯、inset/card/well 修饰符 + 词图 + 音频按钮。
 */
@Composable
private fun SurfacesPage(samples: Samples) {
    val p = LocalPalette.current
    Page(Space.s) {
        // 高度阶梯
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Space.l)) {
            // One equal-weight box per Elevation entry, labelled with the entry's name, so adding
            // an entry adds a box.
            Elevation.entries.forEach { e ->
                Box(Modifier.weight(1f).height(64.dp).elevation(e, RoundedCornerShape(Corner.inner)),
                    contentAlignment = Alignment.Center) {
                    Txt(e.name, IosTextStyle.footnote, p.secondary, FontWeight.Medium)
                }
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.m)) {
            // inset() stands alone on the left; on the right a well() is nested inside a card() to
            // show the two combined.
            Box(Modifier.weight(1f).inset(), contentAlignment = Alignment.TopStart) {
                Txt(".inset()", IosTextStyle.footnote, p.secondary)
            }
            Box(Modifier.weight(1f).card(), contentAlignment = Alignment.TopStart) {
                Box(Modifier.well(padding = Space.s), contentAlignment = Alignment.TopStart) {
                    Txt(".well() in .card()", IosTextStyle.footnote, p.secondary)
                }
            }
        }

        // 词图：大图一张，下面一行小图覆盖有图、无图占位和无 LocalMedia 的情形
        WordPicture(
            file = samples.maisonPicture,
            description = samples.maisonAlt,
            shape = 1.6f,
            elevation = Elevation.raised
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.Top
        ) {
            // Each of the four pictures takes an equal share of the row width.
            WordPicture(samples.etrePicture, "être", Modifier.weight(1f),
                corner = Style.innerCorner,
                elevation = Elevation.raised)
            WordPicture(file = null, description = "clé", modifier = Modifier.weight(1f), placeholder = "clé")
            WordPicture(file = null, description = "无图", modifier = Modifier.weight(1f))
            // Overriding LocalMedia to null hides the cache provided by ComponentsGallery from
            // this one picture only.
            CompositionLocalProvider(LocalMedia provides null) {
                WordPicture(file = samples.cover, description = "封面", modifier = Modifier.weight(1f))
            }
        }

        // 音频按钮：有音频 / 文件缺失
        Row(
            Modifier.fillMaxWidth().padding(vertical = Space.s),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A large speaker button for the sample's own sound.
            SpeakerButton(samples.maisonSound, large = true)
            // This MediaFile is built here by hand, of the word-audio kind with an mp3 extension,
            // rather than taken from Samples.
            SpeakerButton(MediaFile(MediaFile.Kind.wordAudio, "0".repeat(64), "mp3", 1))
        }
    }
}

/**
 * Writes i into state through buttonsPageIndex_set.
 */
private fun buttonsPageNestedLambda(i: Int, state: MutableIntState) {
    buttonsPageIndex_set(state, i)
}

/** Type page: the word ladder, French and Chinese sample text, and the label zones. */
@Composable
private fun TypePage(samples: Samples) {
    val p = LocalPalette.current
    Page(Space.s) {
        // Word ladder: each word fitted into its own card.
        for (word in samples.ladder) {
            // Each ladder word gets its own surface card with 52dp side padding, the same inset as
            // the word page, which narrows the space the word must fit into.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(p.surface, RoundedCornerShape(Corner.inner))
                    .padding(horizontal = 52.dp, vertical = Space.xs),
                contentAlignment = Alignment.Center,
            ) { FrenchWord(word, prominent = true) }
        }
        // French
        FrenchWord(samples.ferme, style = IosTextStyle.title2)
        // Chinese
        MeaningText(samples.etre.zh, pos = samples.etre.pos)
        // The same meaning again at title2, semibold and start-aligned, for comparison with the
        // default rendering above.
        MeaningText(
            samples.etre.zh, pos = samples.etre.pos, style = IosTextStyle.title2,
            weight = FontWeight.SemiBold, alignment = TextAlign.Start,
        )
        // Long Chinese
        MeaningText(samples.ajouter.zh, pos = samples.ajouter.pos, limit = 12, style = IosTextStyle.body, alignment = TextAlign.Start)
        // Secondary zone
        Txt(MeaningText.line(samples.ferme.zh, samples.ferme.pos), IosTextStyle.footnote, p.secondary)
        // The brief form of the long meaning, in the secondary zone's footnote style.
        Txt(MeaningText.brief(samples.ajouter.zh), IosTextStyle.footnote, p.secondary)
        // Example sentence
        WrappingLabel(samples.maison.exampleZh, style = IosTextStyle.callout, align = TextAlign.Start, color = p.secondary)
        // Tertiary zone
        Row(horizontalArrangement = Arrangement.spacedBy(Space.m), verticalAlignment = Alignment.CenterVertically) {
            // Ordinal, figure and French styles side by side on one vertically centred row.
            Txt(AnnotatedString("模拟 1"), Style.ordinal(IosTextStyle.title3))
            Txt(AnnotatedString("01 A–D"), Style.ordinal())
            Txt(AnnotatedString("2 h 47"), Style.figure())
            Txt(AnnotatedString("clé"), Style.french(IosTextStyle.title2))
        }
    }
}

/** Symbols page: checks the symbol names against the bundled outlines, then shows them. */
@Composable
private fun SymbolsPage() {
    val p = LocalPalette.current
    val resources = LocalResources.current
    // Every mapped name should resolve to a bundled outline; misses are logged.
    LaunchedEffect(Unit) {
        // Each map entry pairs a symbol name with a material name; only the material name is
        // looked up in the resources.
        for ((name, material) in SfSymbols.material) {
            if (!SymbolPaths.has(resources, material)) {
                Log.w("SfSymbols", "no outline for $material (SF $name)")
            }
        }
        // The logged count is the map size, whether or not any lookup missed.
        Log.i("SfSymbols", "checked ${SfSymbols.material.size} names")
    }
    Page(Space.s) {
        // Six material icons drawn by name; all but the first are hero-sized and tinted from the
        // palette.
        GMIcon(SfSymbols.queue)
        GMIcon(SfSymbols.scan, tint = p.accent, size = Space.hero)
        GMIcon(SfSymbols.xrays, tint = p.warn, size = Space.hero)
        GMIcon(SfSymbols.trophy, tint = p.warn, size = Space.hero)
        GMIcon(SfSymbols.starFill, tint = p.good, size = Space.hero)
        GMIcon(SfSymbols.starEmpty, tint = p.separator, size = Space.hero)
        // The grid of every mapped symbol follows the icons in the same page column.
        symbolsPageContent(p, this)
    }
}

// Content of the symbols page: every material symbol with its name underneath.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun symbolsPageContent(palette: Palette, columnScope: ColumnScope) {
    // Each symbol gets an 86dp column with the glyph above its name. FlowRow wraps these columns
    // across lines in the map's key order.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        SfSymbols.material.keys.forEach { symbol ->
            Column(Modifier.width(86.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                SfSymbol(symbol, 26.sp, palette.accent)
                // The name is an 8sp label, centred, over at most two lines.
                Txt(symbol, 8.sp, palette.secondary, align = TextAlign.Center, maxLines = 2)
            }
        }
    }
}

// Setters for the state held by the gallery pages.
private fun componentsGallerySamples_set(state: MutableState<Samples>, updated: Samples) {
    state.value = updated
}

private fun figuresPageIndex_set(state: MutableIntState, updated: Int) {
    state.intValue = updated
}

private fun buttonsPageIndex_set(state: MutableIntState, updated: Int) {
    state.intValue = updated
}

/** A Material symbol drawn by its own name, sized in dp. */
@Composable
private fun GMIcon(name: String, tint: Color = foreground(), size: Dp = 24.dp) =
    SymbolGlyph(name, with(LocalDensity.current) { size.toSp() }, tint, true, 500)
