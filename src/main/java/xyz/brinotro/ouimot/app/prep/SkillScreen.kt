/*
 * Shows the practice page for one exam section: lists its missions and reports how many of the
 * section's items already have a latest attempt. Missions, items and latest attempts sit in
 * remembered state that stays empty until the launched effect fills it. The head button and each
 * mission row only set activeRequest. PracticeCover, drawn after the list, reacts to that request
 * and clears it through its dismiss callback.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.Glyph
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.ExamItemInfo
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.ExamAttempt

// Practice screen for one exam section: loads the section's missions, items and
// latest attempts, then lays out the header row and the missions list.
@Composable
fun SkillView(section: ExamSection) {
    val app = LocalApp.current
    // With no services the function returns before any state or list is created, so nothing is
    // drawn.
    val services = app.services ?: return
    val palette = LocalPalette.current

    // All three lists start empty, so until the load finishes the page shows "暂无任务" and zero
    // progress counts.
    var missions by remember { mutableStateOf<List<ExamMission>>(emptyList()) }
    var items by remember { mutableStateOf<List<ExamItemInfo>>(emptyList()) }
    // An item counts as attempted only when its id is a key here; the attempt values are not read
    // on this screen.
    var latest by remember { mutableStateOf<Map<String, ExamAttempt>>(emptyMap()) }
    // A non-null value is the practice session to show; null means no cover is open.
    var activeRequest by remember { mutableStateOf<PracticeRequest?>(null) }
    // This value is a key of the effect below, so a new revision restarts the load and refreshes
    // progress after attempts are recorded.
    val revision = ExamRecordsRevision.value

    // Reload whenever the section changes or exam records are updated.
    LaunchedEffect(section, revision) {
        // Loading runs on ExamIO. The three parts of the triple are, in order, missions, items,
        // and latest attempts keyed by item id.
        val data = withContext(ExamIO) { loadSkillData(services, section) }
        // If the section or revision changes during a load, Compose cancels that coroutine before
        // it gets here, so stale data from the old keys is not assigned.
        missions = data.first
        items = data.second
        latest = data.third
    }

    ListPage(section.titleZh + "练习", true) {
        item(key = "head") {
            ListSection {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = listMargin(), vertical = 14.5.dp + Space.xxs),
                    horizontalArrangement = Arrangement.spacedBy(Space.m),
                    verticalAlignment = Alignment.Top,
                ) {
                    Glyph(section.symbol, IosTextStyle.title2)
                    Txt(section.practiceNote, IosTextStyle.callout, palette.secondary, modifier = Modifier.weight(1f))
                }
                ListDivider(glyphTextStart() + 4.dp)
                // For example, 3 of 10 loaded items with a latest attempt gives startLabel(3, 10).
                val attempted = items.count { latest.containsKey(it.id) }
                PrimaryButton(
                    SkillView.startLabel(attempted, items.size),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    onClick = {
                        if (items.isNotEmpty()) {
                            val slug = when (section) {
                                ExamSection.listening -> "listening-drill"
                                ExamSection.reading -> "reading-drill"
                                ExamSection.writing -> "writing-drill"
                                ExamSection.oral -> "speaking-drill"
                                ExamSection.lexical -> "lexical-drill"
                            }
                            // The session starts at the first unattempted item in loaded order.
                            // With items [a, b, c] and only a attempted, first is b and the start
                            // index is 1. Once every item is attempted it falls back to a, at
                            // index 0.
                            val first = items.firstOrNull { it.id !in latest } ?: items.first()
                            // The session covers every item of the section, not one mission, and
                            // starts at the chosen item's position.
                            activeRequest = PracticeRequest(section.titleZh, items.map { it.id }, items.indexOf(first))
                        }
                    },
                )
            }
        }
        item(key = "missions") {
            ListSection(header = { Txt("任务", IosTextStyle.footnote) }) {
                val slug = when (section) {
                    ExamSection.listening -> "listening-drill"
                    ExamSection.reading -> "reading-drill"
                    ExamSection.writing -> "writing-drill"
                    ExamSection.oral -> "speaking-drill"
                    ExamSection.lexical -> "lexical-drill"
                }
                if (missions.isEmpty()) {
                    Txt("暂无任务", IosTextStyle.footnote, palette.tertiary, modifier = Modifier.padding(horizontal = listMargin(), vertical = 12.dp))
                } else {
                    missions.forEachIndexed { index, mission ->
                        if (index > 0) ListDivider(Space.s)
                        // The section's items that this mission owns, in loaded order; a mission
                        // that owns none shows a count out of 0.
                        val byId = items.filter { it.ownerId == mission.id }
                        // Same attempted test as the head row, but only over this mission's items.
                        val done = byId.count { latest.containsKey(it.id) }
                        // A tap on a mission that owns no items leaves activeRequest unchanged.
                        // Otherwise the request gets no start index.
                        ListRow(onClick = {
                            if (byId.isNotEmpty()) activeRequest = PracticeRequest(mission.titleZh, byId.map { it.id })
                        }) {
                            // The non-empty check stops a mission with no items from getting the
                            // seal, since 0 == 0 alone would pass.
                            if (done == byId.size && byId.isNotEmpty()) Glyph("checkmark.seal.fill", IosTextStyle.callout)
                            else Glyph("list.bullet.clipboard", IosTextStyle.callout)
                            Txt(mission.titleZh, IosTextStyle.body, modifier = Modifier.weight(1f))
                            Txt("$done/${byId.size}", IosTextStyle.footnote, palette.secondary)
                        }
                    }
                }
            }
        }
    }
    // Sits outside ListPage so the cover is not part of the scrolled list. The lambda resets the
    // request to null when the cover is dismissed.
    PracticeCover(activeRequest, { activeRequest = null })
}
