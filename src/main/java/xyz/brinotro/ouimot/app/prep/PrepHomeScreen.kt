/*
 * Builds the exam-prep home screen in Compose and the screens it drills into: skill detail,
 * writing-scenario lists, one mission page and a practice session. PrepHome keeps in local state
 * which sub-view is open. When one is set, it registers a back handler, renders that view and
 * returns early, so the home column is drawn only when no sub-view is open. The home screen reads
 * its data once inside remember. ScenariosView, MissionView and SkillView load theirs in
 * LaunchedEffect and show an empty list or a spinner until it arrives. Setting a PracticeRequest
 * in SkillView replaces its list with a practice session.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.ExamItemInfo
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.ExamTheme
import xyz.brinotro.ouimot.study.ExamAttempt
import xyz.brinotro.ouimot.study.ExamService

/**
 * Describes one practice session: a header title, the item ids in play order, and startIndex, the
 * position in ids where the session opens.
 */
private data class PracticeRequest(val title: String, val ids: List<String>, val startIndex: Int)

/**
 * Colour for each section's icon. The when covers all five sections, including ANALYZE, which
 * falls back to the secondary palette colour even though skillSections never lists it.
 */
private val ExamSection.kitTint: Color
    get() = when (this) {
        ExamSection.LISTENING -> Palette.listening
        ExamSection.READING -> Palette.reading
        ExamSection.WRITING -> Palette.writing
        ExamSection.SPEAKING -> Palette.speaking
        ExamSection.ANALYZE -> Palette.secondary
    }

/**
 * The segmented control turns the selected index back into a HomePage by ordinal, so these four
 * labels must stay in the same order as HomePage's entries NAV, SKILLS, SCENARIOS and MOCK.
 */
private val homeSegments = listOf("备考导航", "技能详情", "写作场景", "生成任务")
/**
 * The four skills shown as rows, in display order; ANALYZE is left out here.
 */
private val skillSections = listOf(ExamSection.LISTENING, ExamSection.READING, ExamSection.WRITING, ExamSection.SPEAKING)

// ── 备考首页 ─────────────────────

@Composable
fun PrepHome() {
    // Which segment is shown while no sub-view is open.
    var homePage by remember { mutableStateOf(HomePage.NAV) }
    var openSection by remember { mutableStateOf<ExamSection?>(null) }
    var scenariosOpen by remember { mutableStateOf(false) }

    // A selected section takes over the whole screen, and back clears it to return to the home
    // column. The handler exists only while the skill view is shown.
    openSection?.let {
        BackHandler { openSection = null }
        SkillView(it)
        return
    }
    // Checked after openSection, so a skill view wins if both were ever set.
    if (scenariosOpen) {
        BackHandler { scenariosOpen = false }
        ScenariosView()
        return
    }

    // Per-skill (completed, total) pairs, read once and kept across recompositions.
    val summary = remember { ExamService.skillAttemptSummary() }
    // Counts missions that have any entry in the scenario count map, against all missions. An
    // entry whose value is 0 still counts. For example, entries for 3 of 5 missions give (3, 5).
    val scenarioProgress = remember {
        val counts = ExamService.scenarioItemCounts()
        val missions = PrepContentSource.examMissions
        missions.count { counts[it.id] != null } to missions.size
    }
    val mocks = remember { ExamService.examMocks() }
    val mockScores = remember { ExamService.mockScores() }
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().background(Palette.groupedBackground).systemBarsPadding()) {
        // The index goes straight into HomePage.values(), so it relies on the label order given
        // for homeSegments.
        SegmentedControl(homeSegments, homePage.ordinal) { homePage = HomePage.values()[it] }
        when (homePage) {
            HomePage.NAV -> {
                Column(
                    Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = Space.xl, vertical = Space.m),
                    verticalArrangement = Arrangement.spacedBy(Space.l),
                ) {
                    // The navigation page stacks the intro and three groups in one scrolling
                    // column. The weight lets the column take the height the tab bar leaves.
                    Intro()
                    Group("技能详情") {
                        Skills(summary) { section -> openSection = section }
                    }
                    Group("写作场景") {
                        Scenarios(scenarioProgress) { scenariosOpen = true }
                    }
                    Group("真题模考") {
                        MockGrid(mocks, mockScores) { }
                    }
                }
            }
            // The other segments reuse the same pieces without the intro, each setting the same
            // state as the navigation page.
            HomePage.SKILLS -> Skills(summary) { openSection = it }
            HomePage.SCENARIOS -> ScenariosList(scenarioProgress) { scenariosOpen = true }
            HomePage.MOCK -> MockPlaceholder()
        }
        // The tab bar sits below the segment content, so it stays visible on every segment.
        TabBar(selected = Tab.PREP, onSelect = {})
    }
}

@Composable
private fun Intro() {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Txt("备考", style = IosTextStyle.largeTitle.copy(fontWeight = FontWeight.Bold))
        Txt(
            "以参考样例为基准：用真实题目的尝试状态追踪每题进度，错题与考场都基于同一份数据。",
            style = IosTextStyle.subhead.copy(color = Palette.secondaryLabel),
        )
    }
}

/**
 * A captioned block: a grey footnote-style title row above the content wrapped in Surface.
 */
@Composable
private fun Group(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        Row(Modifier.padding(horizontal = Space.xs), verticalAlignment = Alignment.CenterVertically) {
            Txt(title, Modifier.weight(1f), IosTextStyle.footnote.copy(fontWeight = FontWeight.Medium, color = Palette.secondaryLabel))
        }
        Surface(content = content)
    }
}

/**
 * One row per entry of skillSections, with dividers only between rows. A section missing from the
 * summary is shown as (0, 0).
 */
@Composable
private fun Skills(summary: Map<ExamSection, Pair<Int, Int>>, onOpen: (ExamSection) -> Unit) {
    ListCard {
        skillSections.forEachIndexed { i, section ->
            if (i > 0) ListDivider()
            ListRow(
                icon = { Box(Modifier.size(Space.tapTarget), contentAlignment = Alignment.Center) { SymbolView(section.symbol(), 28.sp, section.kitTint) } },
                title = section.titleZh,
                subtitle = skillStatus(summary[section] ?: (0 to 0)),
                onClick = { onOpen(section) },
            )
        }
    }
}

/**
 * Checks total first, so (0, 0) reads as needing no attempts rather than finished. (0, 12) gives
 * not started with 12 to practise, (12, 12) gives finished, and (5, 12) gives in progress 5/12.
 */
private fun skillStatus(pair: Pair<Int, Int>): String {
    val (completed, total) = pair
    return when {
        total == 0 -> "无需尝试 · 常规入口"
        completed == 0 -> "未开始 · $total 项待练"
        completed == total -> "已完成 · $total 项"
        else -> "进行中 · $completed/$total"
    }
}

/**
 * Takes the (ready, total) pair from PrepHome's scenario progress. Only the single writing row is
 * clickable; the caption below is plain text ending in that count.
 */
@Composable
private fun Scenarios(progress: Pair<Int, Int>, onOpenWriting: () -> Unit) {
    val (labeled, total) = progress
    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        ListCard {
            ListRow(
                icon = { Box(Modifier.size(Space.tapTarget), contentAlignment = Alignment.Center) { SymbolView("pencil.and.ruler", 28.sp, Palette.writing) } },
                title = "写作练习",
                subtitle = "Part 1 / Part 2 / Part 3 三套系统练习 · 真题场景附带参考分析",
                onClick = onOpenWriting,
            )
        }
        Txt(
            "真题场景写作同样按 Part1 / Part2 / Part3 分类（约 25 篇）。每篇附带参考分析（评分要点 / B1–B2 高频词 / C2 高阶表达 / Band 9 升级建议），记录写作尝试与成绩。$labeled / $total 篇已就绪。",
            style = IosTextStyle.caption1.copy(color = Palette.secondaryLabel),
            modifier = Modifier.padding(horizontal = Space.xs),
        )
    }
}

/**
 * Shown for the MOCK segment in place of a mock list.
 */
@Composable
private fun MockPlaceholder() {
    Txt(
        "模考需在完整对话界面中运行，暂未接入此处。",
        modifier = Modifier.padding(Space.xxl),
        style = IosTextStyle.body.copy(color = Palette.secondaryLabel),
    )
}

// ── 写作场景页 ───────────────

@Composable
private fun ScenariosList(progress: Pair<Int, Int>, onOpenWriting: () -> Unit) {
    // The standalone scenarios segment: a large title over the same writing group used on the
    // navigation page.
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = Space.xl, vertical = Space.m),
        verticalArrangement = Arrangement.spacedBy(Space.l),
    ) {
        Txt("场景", style = IosTextStyle.largeTitle.copy(fontWeight = FontWeight.Bold))
        Group("写作练习") { Scenarios(progress, onOpenWriting) }
    }
}

@Composable
fun ScenariosView() {
    // All three lists start empty, so the page first renders with no groups and fills in once the
    // effect below assigns them.
    var themes by remember { mutableStateOf(emptyList<ExamTheme>()) }
    var missions by remember { mutableStateOf(emptyList<ExamMission>()) }
    var counts by remember { mutableStateOf(emptyMap<String, Int>()) }
    var openMission by remember { mutableStateOf<String?>(null) }

    // An open mission replaces the list, and back clears it.
    openMission?.let {
        BackHandler { openMission = null }
        MissionView(it)
        return
    }
    // Keyed on Unit, so the load runs when the effect enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        themes = ExamService.examThemes()
        missions = ExamService.examWritingMissions()
        counts = ExamService.scenarioItemCounts()
    }
    ListPage("写作练习") {
        // Missions are grouped under their theme by themeId. Themes with no missions are skipped,
        // and missions whose themeId matches no theme never appear.
        themes.forEach { theme ->
            val themeMissions = missions.filter { it.themeId == theme.id }
            if (themeMissions.isNotEmpty()) {
                item {
                    Group(theme.titleZh) {
                        ListCard {
                            themeMissions.forEachIndexed { i, mission ->
                                if (i > 0) ListDivider()
                                // A mission with no count entry is shown as 0 items.
                                ListRow(
                                    icon = { Box(Modifier.size(Space.tapTarget), contentAlignment = Alignment.Center) { SymbolView("text.book.closed", 28.sp, Palette.writing) } },
                                    title = mission.titleZh, subtitle = "${counts[mission.id] ?: 0} 题", onClick = { openMission = mission.id },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MissionView(missionId: String) {
    // page stays null until loaded; null shows the centred spinner at the end of this function.
    var page by remember { mutableStateOf<MissionPage?>(null) }
    var request by remember { mutableStateOf<PracticeRequest?>(null) }
    // Reruns when missionId changes. The guard skips the reload if the page held already belongs
    // to this mission. Otherwise page is cleared first so the spinner shows while the old
    // mission's page would still be on screen.
    LaunchedEffect(missionId) {
        if (page?.missionId == missionId) return@LaunchedEffect
        page = null
        // The load runs on Dispatchers.Default, off the main thread, and the result is assigned
        // back in the effect's coroutine.
        page = withContext(Dispatchers.Default) { ExamService.missionPage(missionId) }
    }
    page?.let { pg ->
        ListPage(pg.title) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
                    Txt(pg.prompt, style = IosTextStyle.callout.copy(color = Palette.secondaryLabel))
                    // Each chart or process view is used only when its kind matches and its data
                    // is non-null. Any other case, including a matching kind with missing data,
                    // falls back to the vocabulary cards.
                    if (pg.visualKind == MissionVisualKind.BAR_CHART && pg.chartSeries != null) {
                        MiniBarChart(pg.chartSeries)
                    } else if (pg.visualKind == MissionVisualKind.PIE_CHART && pg.chartSeries != null) {
                        MiniPieChart(pg.chartSeries)
                    } else if (pg.visualKind == MissionVisualKind.MAP_PROCESS && pg.processSteps != null) {
                        MiniProcess(pg.processSteps)
                    } else {
                        MissionWords(pg)
                    }
                    Txt(
                        "Use the no-AI vocabulary card for words and collocations. B1-B2 words should be drillable; C2 cards explain why they are harder; sentence cards use real exam prompts.",
                        style = IosTextStyle.caption1.copy(color = Palette.tertiaryLabel),
                    )
                }
            }
        }
    } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { SymbolView("", 24.sp, Palette.tertiaryLabel, loading = true) }
}

// ── 小组件 ────────────────────────────────────────────────────

// 任务词汇卡片：基础词、C2 词、高分句型与分析状态。
@Composable
private fun MissionWords(page: MissionPage) {
        // Each card header shows how many entries follow it, as a string.
        SectionCard(ExamSection.WRITING, "B1-B2 Key Words", "Higher score band target", page.basicVocab.size.toString())
        page.basicVocab.forEach { ReviewRow(it) }
        SectionCard(ExamSection.WRITING, "C2 memory reminders", "Why these are harder", page.advancedVocab.size.toString())
        page.advancedVocab.forEach { ReviewRow(it) }
        SectionCard(ExamSection.WRITING, "High band sentences", "Learn structure, then adapt", page.sentenceBank.size.toString())
        // Sentence rows are renumbered from 1 and take their tags as the subtitle; copy keeps the
        // item's other fields. The third item becomes "Sentence 3".
        page.sentenceBank.forEachIndexed { index, item ->
            ReviewRow(item.copy(title = "Sentence ${index + 1}", subtitle = item.tags))
        }
        SectionCard(ExamSection.WRITING, "Key vocabulary grouping", "Finished fingerprint", page.fingerprint)
        SectionCard(ExamSection.WRITING, "Detailed analysis status", "Full essay review", page.hasDetailedReview)
}

// ── 技能详情页 ───────────────

@Composable
fun SkillView(section: ExamSection) {
    val palette = LocalPalette.current
    // missions, items and attempts start empty and are filled in order by the effect below.
    var missions by remember { mutableStateOf(emptyList<ExamMission>()) }
    var items by remember { mutableStateOf(emptyList<ExamItemInfo>()) }
    var attempts by remember { mutableStateOf(emptyMap<String, ExamAttempt>()) }
    var request by remember { mutableStateOf<PracticeRequest?>(null) }

    // The three loads are chained: items need the mission ids and attempts need the item ids, so
    // the order cannot change. Keyed on section, so opening another skill reloads all three.
    LaunchedEffect(section) {
        missions = ExamService.examMissions(section)
        items = ExamService.examItemsForMissions(missions.map { it.id })
        attempts = ExamService.examAttempts(items.map { it.id })
    }
    // Comes after the effect and the remembered state, so those stay in composition while practice
    // is shown, and closing practice returns to the already-loaded list.
    request?.let {
        PracticeView(it, onClose = { request = null })
        return
    }
    ListPage(section.titleZh) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(Space.l)) {
                // 练习本技能的全部题目，从第一道未作答的题开始
                ListSection {
                    // Item ids keep the order of items as loaded, and attempts.keys is passed so
                    // the start position reflects what has already been answered.
                    ListRow(onClick = {
                        val ids = items.map { it.id }
                        request = PracticeRequest(section.titleZh + "练习", ids, ExamService.startIndex(ids, attempts.keys))
                    }) {
                        Txt(section.titleZh + "练习", IosTextStyle.body, palette.label, modifier = Modifier.weight(1f), maxLines = 1)
                    }
                }
                ListSection {
                    // Tracks whether a row has been drawn yet, so dividers go only between shown
                    // rows even when empty missions are skipped.
                    var first = true
                    for (mission in missions) {
                        val missionItems = items.filter { it.ownerId == mission.id }
                        if (missionItems.isEmpty()) continue
                        if (!first) ListDivider()
                        // The lambda is rebuilt only when its keys change. It reads attempts at
                        // click time through the delegated state, so the start index uses the
                        // latest attempts even without attempts as a key.
                        val onOpen = remember(missionItems, mission, section) {
                            {
                                val ids = missionItems.map { it.id }
                                request = PracticeRequest(
                                    mission.titleZh + " · " + section.titleZh,
                                    ids,
                                    ExamService.startIndex(ids, attempts.keys),
                                )
                            }
                        }
                        ListRow(onClick = onOpen) {
                            // The mission sequence is zero-padded to two digits: 3 shows as "03",
                            // and 12 stays "12".
                            Txt(AnnotatedString("%02d".format(mission.sequence)), Style.ordinal(IosTextStyle.body), palette.secondary)
                            Spacer(Modifier.size(Space.s))
                            Txt(mission.titleZh, IosTextStyle.body, palette.label, modifier = Modifier.weight(1f), maxLines = 1)
                            // 已作答数 / 总题数；尚未作答时只显示题数
                            val done = missionItems.count { attempts.containsKey(it.id) }
                            val total = missionItems.size
                            Txt(
                                if (done > 0) "$done / $total" else "$total 题",
                                IosTextStyle.caption,
                                palette.secondary,
                                monospaced = true,
                            )
                        }
                        // Set only after a row is drawn, so skipped missions never produce a
                        // leading divider.
                        first = false
                    }
                }
            }
        }
    }
}
