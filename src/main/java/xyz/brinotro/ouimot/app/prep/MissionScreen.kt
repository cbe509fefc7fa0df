/*
 * Shows the detail screen for one mission. A keyed effect loads a MissionPage on the ExamIO
 * context, and the list below is built from that page. Every tappable row, and MissionHeader
 * through the shared state object, writes a PracticeRequest. PracticeCover at the end receives
 * whatever request is set and clears it through its callback. Until the first load returns a page,
 * the list gets only its title and no items.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.TightLabel
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.content.ExamSection

/** Mission detail: head, words, optional journey entry and the mission's items grouped by exam section. */
@Composable
fun MissionView(missionId: String) {
    val app = LocalApp.current
    // Without services the composable returns before any state is remembered, so the screen shows
    // nothing at all.
    val services = app.services ?: return
    val nav = LocalNavigator.current
    val palette = LocalPalette.current

    var page by remember { mutableStateOf<MissionPage?>(null) }
    // The State object is kept alongside the delegate so it can be passed to MissionHeader,
    // letting the header set a request too.
    val requestState = remember { mutableStateOf<PracticeRequest?>(null) }
    var request by requestState
    val revision = ExamRecordsRevision.value
    val appRevision = app.revision
    // Both revisions are keys, so a change to either cancels the running load and starts a new
    // one.
    LaunchedEffect(revision, appRevision) {
        // Keep the page already shown when loading yields nothing.
        val previous = page
        // The load runs off the composition thread on ExamIO, and the current page is handed to
        // loadMissionPage as well as used as the fallback.
        page = withContext(ExamIO) { loadMissionPage(services, missionId, previous) } ?: previous
    }

    val p = page
    // The title is empty until a page exists; the sequence is zero-padded to two digits, so
    // sequence 7 gives "07".
    ListPage(p?.mission?.let { String.format("任务 %02d", it.sequence) }.orEmpty(), false) {
        if (p != null) {
            val mission = p.mission
            item(key = "head") {
                ListSection {
                    MissionHeader(p, mission, palette, requestState)
                    // Tapping the count row practises every item of the mission, starting at the
                    // first, in page order.
                    ListRow(onClick = { request = PracticeRequest(mission.titleZh, p.items.map { it.id }) }) {
                        Txt("${p.items.size} 题", IosTextStyle.body, palette.secondary)
                    }
                }
            }
            item(key = "words") { MissionWords(p) }
            // Journey entry: practises the mission's journey steps in order.
            if (mission.journeyStepIds.isNotEmpty()) {
                item(key = "journey") {
                    ListSection(footer = {
                        SectionNote(
                            text = "\u4e00\u6761\u8d2f\u7a7f\u8fd9\u4e2a\u60c5\u5883\u7684\u77ed\u8def\u7ebf\uff1a\u8bfb\u3001\u542c\u3001\u8bf4\u3001\u5199\u91cc\u6311\u51fa\u7684\u51e0\u9053\u9898\u3002",
                        )
                    }) {
                        ListRow(onClick = {
                            request = PracticeRequest(mission.journeyGoalZh, mission.journeyStepIds)
                        }) {
                            Glyph("signpost.right.and.left")
                            Spacer(Modifier.size(Space.s))
                            Column(verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
                                Txt(
                                    "情境路线 · ${mission.journeyStepIds.size} 步",
                                    IosTextStyle.body,
                                    palette.accent,
                                    FontWeight.Medium
                                )
                                Txt(mission.journeyGoalZh, IosTextStyle.caption, palette.accent.copy(alpha = 0.75f))
                            }
                        }
                    }
                }
            }
            // Sections come in ExamSection declaration order, not item order, and a section with
            // no items adds no list item.
            for (sec in ExamSection.entries) {
                val items = p.items.filter { it.section == sec }
                if (items.isEmpty()) continue
                item(key = "section-${sec.rawValue}") {
                    ListSection(header = {
                        TightLabel(
                            {
                                SfSymbol(
                                    sec.symbol,
                                    symbolSize(IosTextStyle.body),
                                    palette.accent,
                                    weight = FontWeight.SemiBold
                                )
                            },
                            {
                                Txt(
                                    "${sec.titleZh} · ${items.size} 题",
                                    IosTextStyle.body,
                                    palette.secondary,
                                    FontWeight.SemiBold
                                )
                            },
                            Style.font(IosTextStyle.body, FontWeight.SemiBold)
                        )
                    }) {
                        items.forEachIndexed { i, item ->
                            if (i > 0) {
                                // The indent is the list margin plus numberInset of the previous
                                // row's position text, so it depends on the number shown above the
                                // divider.
                                val indent =
                                    listMargin().value + numberInset(items[i - 1].position.toString()).value
                                ListDivider(indent.dp)
                            }
                            // When no prompt is stored the row falls back to showing the item id,
                            // and p.latest may give null for an item.
                            ItemRow(
                                "${item.position}",
                                p.prompts[item.id] ?: item.id,
                                p.latest[item.id],
                                2
                            ) {
                                // Practice opens on the whole mission list at the tapped item: the
                                // third item gives index 2, and a missing id's -1 is clamped to
                                // start at 0.
                                val ids = p.items.map { it.id }
                                request = PracticeRequest(
                                    mission.titleZh, ids, ids.indexOf(item.id).coerceAtLeast(0)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dismiss callback sets request back to null, so the cover is handed no request
    // afterwards.
    PracticeCover(request) { request = null }
}
