/*
 * Builds the progress screen from one snapshot of study statistics. The snapshot is loaded on the
 * IO dispatcher whenever the app model's revision changes. It is then handed as plain values to a
 * memory hero card, a seven-day forecast bar chart drawn on a Canvas, a five-week activity
 * calendar and a list of weak words. All of these sit in one LazyColumn under an overlaid bar that
 * shrinks its title once the list scrolls. Day values are integers, turned into calendar dates
 * through ProgressText.date using the system zone and the current instant.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.BarHeight
import xyz.brinotro.ouimot.app.library.BarTitle
import xyz.brinotro.ouimot.app.library.PageTitle
import xyz.brinotro.ouimot.app.library.PushedBar
import xyz.brinotro.ouimot.app.library.WordRow
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.ActivityRings
import xyz.brinotro.ouimot.app.ui.BigNumber
import xyz.brinotro.ouimot.app.ui.CardHeader
import xyz.brinotro.ouimot.app.ui.CardRow
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalFonts
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.RingValue
import xyz.brinotro.ouimot.app.ui.RowDivider
import xyz.brinotro.ouimot.app.ui.SectionTitle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.card
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.rowButton
import xyz.brinotro.ouimot.app.ui.tabBarClearance
import xyz.brinotro.ouimot.content.Word

@Composable
fun ProgressDetailView() {
    val model = LocalApp.current
    // With no services the composable returns early and emits nothing at all, not even the bar.
    val services = model.services ?: return
    val nav = LocalNavigator.current

    // Stays null until the first load finishes, so the first frames show only the page title; the
    // cards appear once a snapshot is assigned.
    var data: ProgressData? by remember { mutableStateOf(null) }
    val revision = model.revision
    // Keyed on revision, so each revision change cancels any load still running and starts a new
    // one; the previous snapshot stays on screen until the new one replaces it.
    LaunchedEffect(revision) {
        data = withContext(Dispatchers.IO) { loadProgressData(services) }
    }

    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // derivedStateOf makes readers recompose only when this boolean flips, not on every scrolled
    // pixel. It turns true once the title item is past the top, or scrolled more than 44dp; at
    // density 3 that is 132px.
    val bigTitle by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset > with(density) { 44.dp.toPx() }
        }
    }
    // 列表延伸到系统栏下方，用内边距让出状态栏、顶栏和底部 tab bar 的位置。
    val statusBar = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBars = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize().paper(), contentAlignment = Alignment.TopStart) {
        // The top inset adds BarHeight and 8dp to the status bar, so the first item starts below
        // the overlaid bar while content can still scroll underneath it.
        val content = PaddingValues(
            top = statusBar + BarHeight + 8.dp,
            bottom = navBars + tabBarClearance() + Space.xl,
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = content,
        ) {
            // Fixed string keys keep each card's scroll position and state stable when the
            // snapshot is replaced.
            item(key = "title") {
                PageTitle("进度", null, Modifier, listMargin() + 2.dp)
            }

            // Every card and the weak list are emitted only after data is non-null.
            data?.let { d ->
                item(key = "hero") {
                    Hero(
                        d.remembered, d.studied,
                        Modifier.padding(start = Space.page, top = 16.dp, end = Space.page),
                    )
                }
                item(key = "forecast") {
                    ForecastCard(
                        d.forecast, d.today,
                        Modifier.padding(start = Space.page, top = Space.m, end = Space.page),
                    )
                }
                item(key = "calendar") {
                    CalendarCard(
                        d.today, d.daysThisWeek, d.activity,
                        Modifier.padding(start = Space.page, top = Space.m, end = Space.page),
                    )
                }
                // 弱项列表：节头 + 分组样式的词行。
                if (d.weak.isNotEmpty()) {
                    item(key = "weak") {
                        SectionTitle(
                            "还不稳的词",
                            Modifier.padding(
                                start = Space.page, top = Space.m + Space.xs,
                                end = Space.page, bottom = Space.xs,
                            ),
                            trailing = "${d.weak.size} 个",
                        )
                    }
                    // Row keys come from word.id, so ids in the weak list must be distinct;
                    // LazyColumn rejects a key that is used twice.
                    items(d.weak.size, IndexedItemKey({ _, word -> word.id }, d.weak), IndexedItemType(d.weak)) { i ->
                        IndexedItemContent(d.weak, d, nav).invoke(this, i)
                    }
                }
            }
        }

        // Declared after the LazyColumn inside the Box, so it draws above the list;
        // canScrollBackward lets the bar react once content is under it.
        PushedBar(bigTitle, listState.canScrollBackward, title = { BarTitle("进度") })
    }
}

@Composable
private fun Hero(remembered: Int, studied: Int, modifier: Modifier) {
    val P = LocalPalette.current
    // The ratio is clamped to at most 1, and studied == 0 yields 0 instead of dividing by zero.
    // For example, 45 remembered of 60 studied gives 0.75, and 70 of 60 gives 1.0.
    val fraction = if (studied > 0) min(remembered.toDouble() / studied, 1.0) else 0.0
    // Rounded to a whole percent, for example 0.756 becomes 76.
    val pct = (fraction * 100).roundToInt()
    Column(
        modifier.card(padding = Space.hero),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        CardHeader("记忆", systemImage = "brain.head.profile")
        // 左侧大数字 + 副标题，右侧一圈 ring 显示占比。
        // 字体放大到 1.6 倍及以上时不显示 ring。
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                BigNumber(remembered, size = 56F)
                Txt("个词，你现在大概还记得", style = IosTextStyle.subheadline, color = P.secondary, weight = FontWeight.Medium)
            }
            // Compares the system font scale, so at 1.6× or larger the number column keeps the
            // full width.
            val compact = LocalDensity.current.fontScale >= 1.6f
            if (!compact) {
                Box(
                    Modifier
                        .size(84.dp)
                        .clearAndSetSemantics {
                            // clearAndSetSemantics replaces the ring's and label's own semantics
                            // with this single description, which is empty when nothing has been
                            // studied.
                            contentDescription = if (studied > 0) "记得的比例 $pct%" else ""
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ActivityRings(
                        rings = listOf(
                            RingValue(id = "kept", progress = fraction, color = P.memory),
                        ),
                        modifier = Modifier.size(84.dp),
                        lineWidth = 10.dp,
                    )
                    // A dash replaces the percent when studied is 0, matching the empty
                    // description above.
                    Txt(
                        if (studied > 0) "${pct}%" else "–",
                        style = IosTextStyle.subheadline,
                        weight = FontWeight.Bold,
                        color = P.label,
                        family = LocalFontsFigure(),
                        monospacedDigits = true,
                    )
                }
            }
        }
        Prose(
            "学过 $studied 个。这个数按每个词此刻还记得的把握估算，不是学过的词数。",
            IosTextStyle.footnote, P.secondary,
        )
    }
}

@Composable
private fun LocalFontsFigure(): FontFamily = LocalFonts.current.figure

/** 未来七天每天到期词数的柱状图（自绘 Canvas）。 */
@Composable
private fun ForecastCard(forecast: List<ForecastDay>, today: Int, modifier: Modifier) {
    Column(
        modifier.card(),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        // The header total is the sum over all forecast entries, however many the list holds.
        val total = forecast.sumOf { it.count }
        CardHeader(
            "未来七天要复习的词",
            systemImage = "calendar",
            trailing = "共 $total 个",
        )
        ForecastChart(
            forecast, today,
            modifier = Modifier
                .fillMaxWidth()
                .height(ChartHeight)
                .semantics { contentDescription = "未来七天每天到期的词数" },
        )
    }
}

/**
 * Fixed chart height; the bars' drawable height is this minus the 22dp label strip set inside the
 * Canvas.
 */
private val ChartHeight = 170.dp

@Composable
private fun ForecastChart(
    forecast: List<ForecastDay>,
    today: Int,
    modifier: Modifier,
) {
    val P = LocalPalette.current
    val measurer = rememberTextMeasurer()
    val dayStyle = Style.font(IosTextStyle.caption, FontWeight.Medium)
        .copy(color = P.secondary, textAlign = TextAlign.Center)
    val countStyle = Style.figure(IosTextStyle.caption, FontWeight.SemiBold)
    // 星期标签在 composable 作用域预算本地化文案，canvas 只按预算好的画。
    val zone = ZoneId.systemDefault()
    // There is one label per forecast entry in the same order, so dayLabels[i] always matches
    // forecast[i] in the draw loop. Instant.now() is read at composition, not at each draw.
    val dayLabels = forecast.map { f ->
        ProgressText.label(f.day, today, ProgressText.date(f.day, today, Instant.now(), zone))
    }
    Canvas(modifier) {
        // Guards maxOf below, which throws on an empty list.
        if (forecast.isEmpty()) return@Canvas
        // Clamped to at least 1 so the bar-height division is safe when every count is 0.
        val maxCount = max(forecast.maxOf { it.count }, 1)
        val labelHeight = 22.dp.toPx()
        // Bars grow upward from this line; the 22dp strip beneath it holds the day labels.
        val baseline = size.height - labelHeight
        // Each entry gets an equal horizontal slot, and its bar takes 56% of that slot, centered
        // at cx.
        val slotWidth = size.width / forecast.size.toFloat()
        val barWidth = slotWidth * 0.56f
        val cap = 7.dp.toPx()

        forecast.forEachIndexed { i, f ->
            val count = f.count
            val isToday = f.day == today
            val cx = (i.toFloat() + 0.5f) * slotWidth
            // Heights are scaled against 1.2 × the maximum, so the tallest bar reaches about 83%
            // of the baseline and leaves room for its count label. With max 10, count 5 and
            // baseline 300px, the bar is 5/12 × 300 = 125px and the tallest is 250px.
            val barHeight = (count / (maxCount * 1.2f)) * baseline
            // Today's bar uses the full accent and the other days use 40% alpha; the count label
            // follows the same today rule.
            val barColor = if (isToday) P.accent else P.accent.copy(alpha = 0.4f)
            if (barHeight > 0f) {
                val topLeft = Offset(cx - barWidth / 2f, baseline - barHeight)
                // The top stop is the bar color lightened by a 16% white overlay, fading to the
                // plain color at the baseline.
                val grad = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.16f).compositeOver(barColor),
                        barColor,
                    ),
                    startY = topLeft.y,
                    endY = baseline,
                )
                // The corner radius is capped at half the bar height, so a short bar never gets
                // corners larger than itself.
                drawRoundRect(
                    grad,
                    topLeft = topLeft,
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(min(cap, barHeight / 2f)),
                )
            }
            // Zero-count days get neither a bar nor a number. Otherwise the number sits 4dp above
            // the bar top, centered on cx.
            if (count > 0) {
                val layout = measurer.measure(
                    count.toString(),
                    countStyle.copy(color = if (isToday) P.accent else P.secondary),
                )
                drawText(
                    layout,
                    topLeft = Offset(cx - layout.size.width / 2f, baseline - barHeight - 4.dp.toPx() - layout.size.height),
                )
            }
            // Day labels are drawn for every entry, 5dp below the baseline.
            val layout = measurer.measure(dayLabels[i], dayStyle)
            drawText(
                layout,
                topLeft = Offset(cx - layout.size.width / 2f, baseline + 5.dp.toPx()),
            )
        }
    }
}

/** 学习日历卡片：本周学了几天 + 最近 5 周的活动热图。 */
@Composable
private fun CalendarCard(
    today: Int,
    daysThisWeek: Int,
    activity: Map<Int, Int>,
    modifier: Modifier,
) {
    val P = LocalPalette.current
    val zone = ZoneId.systemDefault()
    val now = Instant.now()
    // Converts the integer today to a date relative to itself; the month label and the grid's
    // first day derive from it.
    val todayDate = ProgressText.date(today, today, now, zone)
    val weekStart = ProgressText.firstShownDay(today, todayDate)

    // 深浅按全部记录里的单日最大值归一化，至少为 1。
    val peak = max(activity.values.maxOrNull() ?: 0, 1)
    // 网格范围内（首格到今天）有学习记录的天数，用于无障碍描述。
    val weekActiveDays = activity.keys.count { weekStart <= it && it <= today }
    val monthLabel = ChineseDates.month(todayDate)

    Column(
        modifier.card(),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        CardHeader("学习日历", systemImage = "square.grid.3x3.fill", trailing = monthLabel)
        // 大数字 + 单位后缀，句意是「这周学了 N 天」。
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
            verticalAlignment = Alignment.Bottom,
        ) {
            Txt(
                "这周学了",
                style = IosTextStyle.subheadline,
                color = P.secondary, weight = FontWeight.Medium,
                modifier = Modifier.alignByBaseline(),
            )
            // Both texts align on their baselines, so the small caption lines up with the big
            // number's digits.
            BigNumber(daysThisWeek, unit = "天", modifier = Modifier.alignByBaseline(), size = 28F)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.xs),
            modifier = Modifier
                .padding(top = Space.xxs)
                .clearAndSetSemantics {
                    // Replaces the semantics of all 35 cells with this one summary sentence.
                    contentDescription = "最近 5 周里有 $weekActiveDays 天在学"
                },
        ) {
            // 星期表头。
            Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                listOf("一", "二", "三", "四", "五", "六", "日").forEach { d ->
                    Txt(
                        d,
                        style = IosTextStyle.caption2, color = P.secondary, weight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f), align = TextAlign.Center,
                    )
                }
            }
            // 5 行 × 7 列日历格。
            for (row in 0 until 5) {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                    for (col in 0 until 7) {
                        // The grid runs 35 consecutive days starting at weekStart. For example,
                        // with weekStart 100, row 2 and col 3 give day 117. Days after today can
                        // fall in the grid, and DayCell dims them.
                        val day = weekStart + row * 7 + col
                        // Days missing from the map count as 0 and render as empty cells.
                        val count = activity[day] ?: 0
                        DayCell(
                            day, today, count, peak,
                            ProgressText.date(day, today, now, zone),
                            Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // 图例：少 → 多。
        Row(
            Modifier
                .fillMaxWidth()
                .clearAndSetSemantics {},
            horizontalArrangement = Arrangement.spacedBy(Space.xxs, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The legend is decorative, and its semantics are cleared with an empty block so
            // screen readers skip it.
            Txt("少", style = IosTextStyle.caption2, color = P.secondary)
            // These steps mirror DayCell's scale: 0 uses the plain fill, and active days range
            // from 0.35 up to 1.
            for (f in listOf(0f, 0.35f, 0.6f, 0.85f, 1f)) {
                Box(
                    Modifier
                        .size(11.dp)
                        .background(
                            if (f == 0f) P.fill else P.newWords.copy(alpha = f),
                            RoundedCornerShape(3.dp),
                        ),
                )
            }
            Txt("多", style = IosTextStyle.caption2, color = P.secondary)
        }
    }
}

/**
 * 日历的一格：按当天学习量相对最大值着色，今天加描边，未来日期变淡。
 *
 * @param peak 图内的最大单日计数，格子的深浅按它相对量化。
 */
@Composable
private fun DayCell(
    day: Int,
    today: Int,
    count: Int,
    peak: Int,
    date: LocalDate,
    modifier: Modifier,
) {
    val P = LocalPalette.current
    // 有学习的天至少 0.35 的不透明度，和无活动的格子区分开。
    val alpha = if (count == 0) 0f else 0.35f + 0.65f * count / peak
    val isFuture = day > today
    val dayLabel = if (date.dayOfMonth == 1) ChineseDates.shortMonth(date)
        else "${date.dayOfMonth}"
    val shape = RoundedCornerShape(6.dp)
    // 未来日期比「无活动」的天更淡。
    val fillColor = when {
        // Keeps the palette fill's hue but scales its own alpha to 40%.
        isFuture -> P.fill.copy(alpha = P.fill.alpha * 0.4f)
        count == 0 -> P.fill
        else -> P.newWords.copy(alpha = alpha)
    }
    // 文字色随填充深浅变化：深底用白字，未来日期用 tertiary。
    val dayText = when {
        // The future check comes first, so a future day never gets white or label text even if it
        // has a count.
        isFuture -> P.tertiary
        // The 0.6 threshold is reached when count/peak ≥ about 0.385. With peak 10, count 4 gives
        // 0.61 and white text, while count 3 gives 0.545 and label color.
        alpha >= 0.6f -> Color.White
        count > 0 -> P.label
        else -> P.secondary
    }
    // aspectRatio(1f) makes each cell as tall as the weighted width it receives from the row,
    // keeping the grid square.
    Box(
        modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(fillColor, shape)
            // 今天的格子加 newWords 色描边。
            .then(if (day == today) Modifier.border(2.dp, P.newWords, shape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // 每月 1 号显示「M月」，其他天显示日期数字。
        Txt(
            dayLabel, style = IosTextStyle.caption,
            color = dayText, weight = if (day == today || date.dayOfMonth == 1) FontWeight.Bold else FontWeight.Medium, family = LocalFonts.current.figure,
            modifier = Modifier.padding(horizontal = 2.dp), maxLines = 1, monospacedDigits = true,
        )
    }
}

/** 弱项列表的一行（inset-grouped 样式，首尾行带圆角）。 */
@Composable
internal fun WeakWordRow(word: Word, first: Boolean, last: Boolean, onClick: () -> Unit) {
    val P = LocalPalette.current
    // The first row rounds only its top corners and the last row only its bottom corners; a lone
    // row gets all four, and middle rows are square so stacked rows read as one card.
    val shape = RoundedCornerShape(
        topStart = if (first) Corner.card else 0.dp,
        topEnd = if (first) Corner.card else 0.dp,
        bottomEnd = if (last) Corner.card else 0.dp,
        bottomStart = if (last) Corner.card else 0.dp,
    )
    // Padding comes before clip and background, so the inset margin stays outside the rounded
    // surface.
    Column(
        Modifier
            .padding(horizontal = Space.page)
            .clip(shape)
            .background(P.surface),
        verticalArrangement = Arrangement.Top,
    ) {
        // The divider is placed above every row except the first, inside the clipped surface, so
        // no line appears above the group.
        if (!first) RowDivider()
        // mergeDescendants makes the clickable row and its word contents read as one accessibility
        // element.
        CardRow(
            Modifier
                .rowButton(onClick = onClick)
                .semantics(mergeDescendants = true) {},
        ) {
            WordRow(word, Modifier.weight(1f))
        }
    }
}
