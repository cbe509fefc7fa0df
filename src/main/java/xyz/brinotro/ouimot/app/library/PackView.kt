/*
 * Renders one word pack's page. A word list loads off the main thread whenever the slug or the app
 * revision changes. Below a header sits a switch that turns spelling practice on or off for the
 * whole pack, and a header bar pins once the pack header scrolls away. Switch taps update the
 * screen at once, while the writes run one at a time under a mutex. A pending counter stops a
 * reload from overwriting a choice that has not been written yet. Header and WordStatus turn
 * per-word learning states into a started count and short status chips.
 */
package xyz.brinotro.ouimot.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import java.time.Instant

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Elevation
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.IosSwitch
import xyz.brinotro.ouimot.app.ui.Chip
import xyz.brinotro.ouimot.app.ui.paper
import xyz.brinotro.ouimot.app.ui.tabBarClearance
import xyz.brinotro.ouimot.app.ui.windowWidth
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.WordState

/** 词包页：完整词表 + 练拼写开关。 */
@Composable
internal fun PackView(slug: String) {
    val app = LocalApp.current
    // Without services the composable returns before drawing anything, so no page, list or bar
    // appears.
    val services = app.services ?: return
    val p = LocalPalette.current
    val nav = LocalNavigator.current
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<PackPage?>(null) }
    var writing by remember { mutableStateOf(false) }
    // Holding this lock around setWriting means a second tap's write cannot overlap an earlier one
    // still in flight.
    val guard = remember { Mutex() }
    // 尚未写完的开关请求数；为 0 时才用载入的值覆盖开关。
    var pending by remember { mutableIntStateOf(0) }
    // revision 变化时重新载入本页。
    LaunchedEffect(slug, app.revision) {
        // A null result leaves the previously loaded page in place instead of blanking it.
        val loaded = withContext(Dispatchers.IO) { loadPackPage(services, slug) }
        if (loaded != null) {
            data = loaded
            // Suppose the user turns the switch on, so pending is 1, and a reload then returns
            // writesWholePack false. The switch stays on, and the next reload after the write
            // finishes brings it in line with stored data.
            if (pending == 0) writing = loaded.writesWholePack
        }
    }

    // 滚过包头后钉住顶栏。
    val listState = rememberLazyListState()
    // The threshold scales with window width. For example, a 390dp window gives 390/1.6 + 20 =
    // 263.75dp, which is then converted to pixels with the current density.
    val threshold = with(LocalDensity.current) { (windowWidth() / 1.6f + 20.dp).toPx() }
    val pin by remember(threshold) {
        // The bar pins once any item after the header is first visible, or once the header is
        // scrolled past the threshold. Using derivedStateOf recomposes only when this boolean
        // flips, and keying on threshold rebuilds it when the width changes.
        derivedStateOf { listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset > threshold }
    }
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val margin = listMargin()

    Box(Modifier.fillMaxSize().paper()) {
        val shown = data
        // Until the first successful load only the bar is drawn, with an empty title.
        if (shown != null) LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = top + BarHeight + 45.dp, bottom = bottom + tabBarClearance() + Space.xl),
        ) {
            // The fixed keys header and writing sit beside word ids in one key space. Word ids
            // must be unique, because LazyColumn rejects duplicate keys.
            item(key = "header") { Header(shown, Modifier.padding(horizontal = margin).padding(bottom = Space.xs)) }
            item(key = "writing") {
                InsetSection(
                    Modifier.padding(top = 36.dp),
                    footer = { Txt("打开后，这一包的词会加入拼写练习。", IosTextStyle.footnote, LocalPalette.current.secondary) },
                ) {
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .padding(horizontal = margin),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Txt("这一包也练拼写", IosTextStyle.body, p.label, modifier = Modifier.weight(1f))
                        IosSwitch(writing) { on ->
                            // 乐观翻转，即时给回应；写入在锁内依次进行。
                            writing = on
                            // The counter rises before the coroutine starts, so a reload arriving
                            // during the write already sees it as nonzero.
                            pending++
                            scope.launch {
                                guard.withLock {
                                    setWriting(app, slug, on, pack = true)
                                    // The counter drops only after setWriting returns, inside the
                                    // lock, so the guard from reloads covers the whole write.
                                    pending--
                                }
                            }
                        }
                    }
                }
            }
            // Each row builds its renderer from the whole word list plus the page and invokes it
            // with this item scope and index i.
            itemsIndexed(shown.words, key = { _, w -> w.id }) { i, _ ->
                PackViewItem(shown.words, shown, margin, p, nav)(this, i)
            }
        }

        PushedBar(pin, listState.canScrollBackward) { BarTitle(shown?.pack?.title.orEmpty()) }
    }
}

/** 包头：封面、类别、标题、范围与词数。 */
@Composable private fun Header(page: PackPage, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val pack = page.pack
    // A word counts as started if its state was introduced on a positive day, is marked known, or
    // has any track. Words with no entry in states are not counted.
    val started = page.words.count { s -> page.states[s.id]?.let { (it.introducedDay > 0 || it.known || it.tracks.isNotEmpty()) } == true }
    Column(modifier.padding(top = Space.xs), verticalArrangement = Arrangement.spacedBy(Space.m)) {
        PackArt(pack, elevation = Elevation.raised)
        Column(Modifier.padding(horizontal = Space.xxs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            Txt(pack.categoryTitle, IosTextStyle.footnote, p.accent, FontWeight.SemiBold)
            Txt(pack.title, IosTextStyle.title2, p.label, FontWeight.Bold)
            Txt(pack.scopeZh, IosTextStyle.subheadline, p.secondary)
            Row(Modifier.padding(top = Space.xxs), horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalAlignment = Alignment.Top) {
                Chip("${pack.wordCount} 个词", icon = "character.book.closed.fill")
                if (started > 0) Chip("学过 $started 个", color = Style.newWords, icon = "checkmark")
            }
        }
    }
}

/** 此词学习态的简短摘要；没有可说的状态时不显示。 */
@Composable fun WordStatus(state: WordState?, today: Int, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val status = when {
        state == null -> null
        // A state with no tracks gets a chip only if it has been introduced. Otherwise nothing is
        // shown.
        state.tracks.values.isEmpty() ->
            if (state.introducedDay > 0) "刚认识" to p.secondary
            else null
        // Any track needing practice takes priority over all due dates.
        state.tracks.values.any { it.needsPractice } -> "还不稳" to Style.caution
        else -> {
            // The earliest positive due day across tracks is used, and zero or negative days are
            // ignored. For example, with today 100 and due days 0, 103 and 101, due is 101, so the
            // difference of 1 selects the tomorrow label.
            val due = state.tracks.values.map { it.dueDay }.filter { it > 0 }.minOrNull()
            when {
                due == null -> "学习中" to p.secondary
                // Overdue days, where the difference is negative, also show the review-today
                // label.
                due - today <= 0 -> "今天复习" to p.accent
                due - today == 1 -> "明天复习" to p.secondary
                else -> "${due - today} 天后复习" to p.secondary
            }
        }
    }
    // A null status means no chip is drawn, so the modifier goes unused.
    if (status != null) Chip(status.first, modifier, color = status.second)
}
