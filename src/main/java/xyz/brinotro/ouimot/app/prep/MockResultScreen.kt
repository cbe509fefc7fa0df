package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.TightLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.study.MockRun

// Result screen for one mock run: its score overview, each part's items
// with their attempts, and the review sheet.

// MARK: - Result

@Composable
fun MockResultView(runId: String) {
    val app = localApp.current
    val services = app.services ?: return
    val palette = localPalette.current
    val use24Hour = uses24Hour()
    var data by remember(runId) { mutableStateOf<ResultPage?>(null) }
    var review by remember { mutableStateOf<ReviewRequest?>(null) }
    var loadTick by remember { mutableIntStateOf(0) }
    val recordsTick = ExamRecordsRevision.value
    // Reruns when the run id or the exam records revision changes, or when loadTick is bumped
    // after the review sheet closes.
    LaunchedEffect(runId, recordsTick, loadTick) {
        // Captured before the reload so that a lookup returning null, such as a missing run or no
        // scoring result, leaves the page already on screen instead of blanking it.
        val previous = data
        // A reload that finds nothing keeps the page already shown.
        data = withContext(ExamIO) { mockResultPage(services, runId, previous) } ?: previous
/* Kept out of the build: the first version, written against another app's services.
        data = withContext(examIO) {
            val mockItems = services.content.exams().flatMap { services.content.examItems(it) }
            val run = services.attempts.mockRun(runId) ?: return@withContext null
            // Only exams that own at least one item are candidates. If none matches the run's
            // exam, mock stays null and the title falls back to the bare result label.
            val mock = mockItems.map { it.examID }.toSet()
                .mapNotNull { services.content.exam(it) }
                .firstOrNull { it.id == run.examID }
            val result = ExamScoring.result(services.attempts, runId, mockItems)
                ?: return@withContext null
            val items = result.parts
                .flatMap { part -> mockItems.filter { it.section == part.section } }
            val ids = items.map { it.id }.toSet()
            val allAttempts = services.attempts.all()
            // Each item gets the first matching attempt in the order all() returns them, or null
            // when it has none.
            val attempts = ids.associateWith { id ->
                allAttempts.firstOrNull { it.itemId == id }
            }
            ResultPage(
                mock = mock,
                result = result,
                items = items,
                attempts = attempts,
                prompts = items.associate { it.id to
                    services.content.straightLookupPrompt(it.promptId) },
            )
        } ?: previous
*/
    }
    val page = data
    ListPage(
        page?.mock?.let { it.titleZh + " · 结果" } ?: "结果",
        false,
        firstHeader = true,
    ) {
        // Until the first load succeeds, only the title is shown.
        if (page == null) return@ListPage
        val result = page.result
        item(key = "scores") {
            ListSection(
                header = {
                    SectionHeader(
                        ChineseDates.dateTime(result.run.startedAt, use24Hour) +
                            if (result.run.wasPaused) " · 暂停过，练习" else ""
                    )
                },
                footer = {
                    SectionNote(
                        text = "\u4e0d\u662f\u6b63\u5f0f\u6210\u7ee9\uff1a\u9898\u76ee\u96be\u5ea6\u6ca1\u6709\u7ecf\u8fc7\u7edf\u8ba1\u6821\u51c6\uff0c\u8fd9\u91cc\u53ea\u6570\u7b54\u5bf9\u591a\u5c11\u3002\u5199\u4f5c\u548c\u53e3\u8bed\u662f\u4f60\u81ea\u5df1\u7684\u8bc4\u5206\u3002",
                    )
                },
            ) {
                result.parts.forEachIndexed { index, part ->
                    if (index > 0) ListDivider(glyphTextStart())
                    ListRow(vertical = 11.dp) {
                        Glyph(part.section.symbol)
                        Spacer(Modifier.size(Space.s))
                        Txt(
                            part.section.titleZh,
                            IosTextStyle.body,
                            palette.label,
                            modifier = Modifier.weight(1f),
                        )
                        Txt(
                            MockResultView.score(part),
                            IosTextStyle.body,
                            palette.secondary,
                            align = TextAlign.End,
                        )
                    }
                }
            }
        }
        result.parts.forEach { part ->
            item(key = "part-${part.section.rawValue}") {
                val tint = part.section.tint
                ListSection(
                    header = {
                        TightLabel(
                            icon = {
                                SfSymbol(
                                    part.section.symbol,
                                    symbolSize(IosTextStyle.body),
                                    tint,
                                    weight = FontWeight.SemiBold,
                                )
                            },
                            title = {
                                Txt(
                                    part.section.titleZh,
                                    IosTextStyle.body,
                                    tint,
                                    FontWeight.SemiBold,
                                )
                            },
                            style = Style.font(IosTextStyle.body, FontWeight.SemiBold),
                        )
                    },
                ) {
                    // Items and their answers appear only once a part is finished. Any other
                    // status shows a notice instead.
                    when (part.status) {
                        MockRun.Status.finished -> {
                            val sectionItems = page.items.filter { it.section == part.section }
                            // Numbers restart at 1 in each section, relative to the first item's
                            // position. For example, positions 5, 6 and 7 show as 1, 2 and 3.
                            val base = sectionItems.firstOrNull()?.position ?: 1
                            sectionItems.forEachIndexed { index, item ->
                                if (index > 0) {
                                    val prev = sectionItems[index - 1]
                                    // The inset uses the width of the row above's number, so the
                                    // divider lines up with that row's text.
                                    ListDivider(
                                        listMargin() +
                                            numberInset((prev.position - base + 1).toString()),
                                    )
                                }
                                val attempt = page.attempts[item.id]
                                ItemRow(
                                    number = (item.position - base + 1).toString(),
                                    prompt = page.prompts[item.id] ?: "",
                                    attempt = attempt,
                                    maxLines = 1,
                                    unanswered = attempt == null || !attempt.isAnswered,
                                    onClick = { review = ReviewRequest(item.id, attempt) },
                                )
                            }
                        }
                        else -> {
                            ListRow {
                                Txt(
                                    "这一部分还没结束，结束后才能看答案。",
                                    IosTextStyle.footnote,
                                    palette.secondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Dismissing the review bumps loadTick, so the page reloads and picks up whatever the sheet
    // changed.
    ReviewSheetHost(request = review, onDismiss = {
        review = null
        loadTick += 1
    })
}
