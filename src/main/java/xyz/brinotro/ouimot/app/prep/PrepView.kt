/*
 * Renders the exam-prep home screen as a scrollable column of cards for scenarios, skill practice,
 * mock exams and records, under a floating title bar. PrepHome takes services, navigator and
 * palette from composition locals. It loads a HomePage on ExamIO each time ExamRecordsRevision
 * changes and shows a default HomePage until the first load finishes. Each card's tap pushes its
 * route through navigator.pushOnce. One scroll state is shared by the column and the floating bar:
 * the bar reacts to any scroll, and its title appears only past 44dp.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import xyz.brinotro.ouimot.app.ui.CapsuleProgress
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.card
import xyz.brinotro.ouimot.app.ui.symbolSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.PageTitle
import xyz.brinotro.ouimot.app.library.BarHeight
import xyz.brinotro.ouimot.app.ui.CardFooter
import xyz.brinotro.ouimot.app.ui.CardRow
import xyz.brinotro.ouimot.app.ui.Corner
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.cardButton
import xyz.brinotro.ouimot.app.ui.hairline
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localNavigator
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.tabBarClearance

@Composable
internal fun PrepHome() {
    val app = localApp.current
    // When services is null the screen emits nothing at all, not even the paper background.
    val services = app.services ?: return
    val navigator = localNavigator.current
    val palette = localPalette.current

    var state by remember { mutableStateOf<HomePage?>(null) }
    // This value is the LaunchedEffect key below, so a new value cancels any load still running
    // and starts a fresh one.
    val revision = ExamRecordsRevision.value
    // Reload the page whenever the exam records change.
    LaunchedEffect(revision) {
        // The load runs on ExamIO, off the composition thread; each new revision replaces the
        // whole page state with a fresh load.
        state = withContext(ExamIO) { loadHomePage(services) }
    }

    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Bar becomes fully opaque once the page has scrolled past 44dp.
    val barOpacity by remember { derivedStateOf { scrollState.value > with(density) { 44.dp.toPx() } } }
    val page = state ?: HomePage()

    // Content starts below the status bar plus BarHeight, so the page title is not hidden under
    // FloatingBar at scroll position zero.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + BarHeight
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(
modifier = Modifier.fillMaxSize().paper()
        , contentAlignment = Alignment.TopStart) {
        // Bottom padding adds the navigation-bar inset, tabBarClearance() and Space.xl so the last
        // card can scroll clear of the tab bar.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = Space.page).padding(top = top, bottom = bottomInset + tabBarClearance() + Space.xl)
        ) {
            PageTitle("备考", modifier = Modifier.padding(bottom = Space.xxs))
            Spacer(Modifier.size(Space.m))
            Column(verticalArrangement = Arrangement.spacedBy(Space.xl)) {
                Intro()
                Group("情境") {
                    Scenarios(page.missionsDone, page.scenarioCounts, { navigator.pushOnce(ScenariosRoute) })
                }
                Group("技能练习") {
                    Skills(page.perSection, { navigator.pushOnce(SkillRoute(it)) })
                }

                Group("模拟考") {
                    MockGrid(page.mocks, page.mockStatus, { navigator.pushOnce(MockRoute(it)) })
                    CardFooter(
                        "时限与 TCF Canada 正式考试相同：听力 35 分钟，阅读 60 分钟，写作 60 分钟，口语 12 分钟（含 2 分钟准备）。",
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(Space.xs),
                ) {
                    val shape = RoundedCornerShape(Corner.card)
                    CardRow(modifier = Modifier.background(palette.surface, shape)
                            .hairline(shape)
                            .cardButton(onClick = { navigator.pushOnce(RecordsRoute) })
                        ,
                    ) {
                        Glyph("clock.arrow.circlepath")
                        Column(
verticalArrangement = Arrangement.spacedBy(2.dp)
,
                        ) {
                            Txt("记录", IosTextStyle.body, palette.label, FontWeight.Medium)
                            // The placeholder shows only when both answers and mocksStarted are
                            // zero; for example, 0 answers with 2 mocks still shows the counts
                            // line.
                            Txt(
                                text = if (page.totals.answers == 0 && page.totals.mocksStarted == 0) "还没有记录" else "做过 ${page.totals.answers} 次 · 模拟 ${page.totals.mocksStarted} 次",
                                IosTextStyle.caption,
                                palette.secondary,
                            )
                        }
                    }
                    CardFooter("练习记录只存在这台手机上，不同步到账号。",)
                }
            }
        }
        // The first argument turns true at the first scrolled pixel, while the title waits for the
        // 44dp threshold held in barOpacity. Reading scrollState.value directly here makes
        // PrepHome recompose as the scroll offset changes.
        FloatingBar(
scrollState.value > 0
, titleAlpha = if (barOpacity) 1.0f else 0.0f
        ) {
            Txt("备考", IosTextStyle.body, localPalette.current.label, FontWeight.Medium)
        }
    }
}

@Composable
private fun Scenarios(missionsDone: Pair<Int, Int>, counts: Pair<Int, Int>, open: () -> Unit) {
    val p = localPalette.current
    Row(
        modifier = Modifier.cardButton(onClick = open).card(),
        horizontalArrangement = Arrangement.spacedBy(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph("map", IosTextStyle.title2)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Space.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Txt("情景任务", IosTextStyle.headline, color = p.label)
            Txt("${counts.first} 个主题 · ${counts.second} 个任务包", IosTextStyle.subheadline, color = p.secondary)
            val (answered, total) = missionsDone
            // The progress bar only appears once at least one mission is done.
            if (answered > 0 && total > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    CapsuleProgress(
                        value = answered.toDouble() / total,
                        modifier = Modifier.weight(1f),
                        height = 5.dp,
                    )
                    // PrepHome.progress can return null, and in that case the bar is shown without
                    // its caption.
                    PrepHome.progress(missionsDone)?.let {
                        Txt(it, IosTextStyle.caption, color = p.secondary, maxLines = 1, monospacedDigits = true)
                    }
                }
            }
        }
        // The chevron is sized from the footnote style through symbolSize, so it follows that
        // style rather than the headline text.
        val ideal = IosTextStyle.footnote
        SfSymbol(
            "chevron.right", symbolSize(ideal), color = p.tertiary,
            weight = FontWeight.SemiBold,
        )
    }
}
