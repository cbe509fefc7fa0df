/*
 * Builds the exam records screen. A background load gathers totals, mock runs with their results
 * and titles, attempts grouped by local day, and missions keyed by id into one RecordsPage, and
 * the list draws only from that snapshot. Until the first load finishes, the page state is null
 * and the list has no items. Tapping an attempt stores a review request for the sheet host, and
 * closing the sheet clears it and bumps a refresh key that reruns the load. Tapping a mock run
 * pushes its result route instead.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Chip
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.SymbolTile
import xyz.brinotro.ouimot.app.ui.TileLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localNavigator
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.content.examMissions
import xyz.brinotro.ouimot.content.examMocks
import xyz.brinotro.ouimot.study.ExamTotals

/** 考试记录：总览指标、模考卷记录，以及按日期归档的最近答题。 */
@Composable
fun PrepRecordsView() {
    val app = localApp.current
    // Without services this composable emits nothing and sets up none of the state, effects or
    // sheet below.
    val services = app.services ?: return
    val navigator = localNavigator.current
    val palette = localPalette.current
    // Read once per composition and passed to every date and time formatter on the page.
    val uses24Hour = uses24Hour()
    // Null means the first load has not finished, and the list body returns early on it.
    var page by remember { mutableStateOf<RecordsPage?>(null) }
    var review by remember { mutableStateOf<ReviewRequest?>(null) }
    // Only changed when the review sheet closes, so the records reload after each review.
    var refreshKey by remember { mutableIntStateOf(0) }
    // 记录修订号或刷新键一变，就重新汇总记录。
    LaunchedEffect(ExamRecordsRevision.value, refreshKey) {
        // All reads run on ExamIO. Each read is wrapped in runCatching, so one failing read falls
        // back to an empty list or an empty ExamTotals instead of dropping the whole page.
        page = withContext(ExamIO) {
            val exam = services.exam
            val catalog = runCatching { services.content.examMocks() }.getOrElse { list -> emptyList() }
            // Maps mock id to Chinese title, used to name runs; with duplicate ids the later mock
            // wins.
            val names = catalog.associate { mock -> mock.id to mock.titleZh }
            val zone = ZoneId.systemDefault()
            val attempts = runCatching { exam.recentAttempts(300) }.getOrElse { list -> emptyList() }
            val totals = runCatching { exam.totals() }.getOrElse { ExamTotals() }
            // Each run is paired with its result, or null if reading it throws, and a title that
            // falls back to the raw mock id when the catalog lacks it or failed to load.
            val runs = runCatching { exam.mockRuns() }.getOrElse { list -> emptyList() }
                .map { run ->
                    RunEntry(
                        run, runCatching { exam.result(run) }.getOrNull(),
                        names[run.mockId] ?: run.mockId,
                    )
                }
            // Groups by the local date the attempt was answered, or started if it has no answer
            // time. An attempt started at 23:50 and answered at 00:10 files under the later day.
            // Days are sorted newest first, while attempts inside a day keep the order the store
            // returned.
            val days = attempts
                .groupBy { it.answeredAt?.atZone(zone)?.toLocalDate() ?: it.startedAt.atZone(zone).toLocalDate() }
                .toList()
                .sortedByDescending { entry -> entry.first }
            // Keyed by mission id so a row can look up its attempt's ownerId in one step.
            val missions = runCatching { services.content.examMissions() }.getOrElse { list -> emptyList() }
                .associateBy { mission -> mission.id }
            RecordsPage(totals, runs, days, missions)
        }
    }
    // Copies the request before ListPage so the sheet host below gets the current value.
    val openReview = review
    ListPage("记录", true) {
        val loaded = page ?: return@ListPage
        // The empty message appears only with no answers and no mock runs, so runs alone still
        // show the totals and mock sections.
        if (loaded.totals.answers == 0 && loaded.runs.isEmpty()) {
            item(key = "empty") {
                Txt(
                    "还没有做过任何题。从首页开始第一问，记录就会留在这里。",
                    style = IosTextStyle.body,
                    color = localPalette.current.secondary,
                    modifier = Modifier.fillMaxWidth().padding(vertical = Space.xl),
                    align = TextAlign.Center,
                )
            }
            return@ListPage
        }
        item(key = "totals") {
            ListSection(header = { SectionHeader("总览") }, footer = { Txt("每次作答都会单独记录；同一道题可以答很多次。", style = IosTextStyle.footnote, color = localPalette.current.secondary, ) }) {
                val totals = loaded.totals
                // Each Triple holds the label, the value text, and an icon name paired with its
                // tint.
                val metrics = listOf(
                    Triple("作答", "${totals.answers} 次 · ${totals.items} 道题", "checklist" to palette.system.blue),
                    Triple("第一次就独立答对", totals.firstTryRight.toString(), "checkmark" to Style.good),
                    Triple("借助提示或再做时答对", totals.rightWithHelpOrAgain.toString(), "lightbulb.fill" to Style.caution),
                    Triple("答错", totals.wrong.toString(), "xmark" to Style.bad),
                    Triple("写作和口语", "${totals.tasks} 篇，自评 ${totals.tasksGraded} 篇", "pencil.line" to palette.system.indigo),
                )
                metrics.forEachIndexed { index, metric ->
                    if (index > 0) ListDivider(TileLabel.textStart)
                    ListRow(vertical = 11.dp) {
                        TileLabel(metric.first, metric.third.first, metric.third.second, modifier = Modifier.weight(1f))
                        Txt(metric.second, style = IosTextStyle.body, color = palette.secondary, monospacedDigits = true)
                    }
                }
            }
        }
        // The mock section is left out entirely when there are no runs.
        if (loaded.runs.isNotEmpty()) {
            item(key = "mocks") {
                ListSection(header = { SectionHeader("模考卷") }) {
                    loaded.runs.forEachIndexed { index, entry ->
                        if (index > 0) ListDivider()
                        ListRow(
                            onClick = { navigator.pushOnce(MockResultRoute(entry.run.id)) },
                        ) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Txt(entry.title, style = IosTextStyle.body, color = palette.label, weight = FontWeight.Medium, )
                                    Spacer(Modifier.size(Space.xs))
                                    // An unfinished run reads 进行中 in the accent colour. A finished
                                    // run that was paused reads 练习, and any other finished run
                                    // reads 已完成, both in the secondary colour.
                                    Chip(
                                        when {
                                            !entry.run.isFinished -> "进行中"
                                            entry.run.wasPaused -> "练习"
                                            else -> "已完成"
                                        },
                                        color = if (entry.run.isFinished) palette.secondary else palette.accent,
                                    )
                                }
                                Txt(
                                    ChineseDates.dateTime(entry.run.startedAt, uses24Hour),
                                    style = IosTextStyle.caption, color = palette.secondary,
                                )
                                // The score line appears only when the result was read without
                                // error.
                                entry.result?.let { result ->
                                    Txt(
                                        MockResultView.line(result),
                                        style = IosTextStyle.caption, color = palette.secondary, monospacedDigits = true,
                                    )
                                }
                            }
                            RowChevron()
                        }
                    }
                }
            }
        }
        for ((date, dayAttempts) in loaded.days) {
            // Keys stay unique because groupBy yields one entry per date.
            item(key = "day-$date") {
                ListSection(header = { SectionHeader(ChineseDates.day(date)) }) {
                    dayAttempts.forEachIndexed { index, attempt ->
                        if (index > 0) ListDivider(listMargin() + 30.dp + Space.s)
                        // The request carries both the item id and this exact attempt, so the
                        // sheet opens on the answer that was tapped.
                        ListRow(onClick = { review = ReviewRequest(attempt.itemId, attempt) }) {
                            SymbolTile(attempt.section.symbol, attempt.section.tint)
                            Spacer(Modifier.size(Space.s))
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // A row whose ownerId matches a mission gets that mission's title
                                // after the section title. Otherwise only the section title shows.
                                val source = loaded.missions[attempt.ownerId]
                                Txt(
                                    if (source == null) attempt.section.titleZh
                                    else "${attempt.section.titleZh} · ${source.titleZh}",
                                    style = IosTextStyle.subheadline, color = palette.label, maxLines = 1,
                                )
                                Txt(PrepRecordsView.detail(attempt, uses24Hour), style = IosTextStyle.caption, color = palette.secondary)
                            }
                            Spacer(Modifier.size(Space.s))
                            // The mark sits after a fixed spacer, outside the weighted column, so
                            // long titles are cut at one line instead of pushing it off the row.
                            AttemptMark(attempt)
                        }
                    }
                }
            }
        }
    }
    // The close callback clears the request and increments refreshKey, which restarts the
    // LaunchedEffect and rebuilds the page.
    ReviewSheetHost(openReview) {
        review = null
        refreshKey += 1
    }
}
