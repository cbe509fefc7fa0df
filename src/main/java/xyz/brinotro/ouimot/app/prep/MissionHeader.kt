/*
 * Renders a mission page's header and its target-word list in Compose. MissionHeader shows the
 * theme, title and outcome, then a divider and a start button; the button builds a practice queue
 * from the page's items and writes a PracticeRequest into state owned by the caller. MissionWords
 * reads the app model, palette and navigator from composition locals and passes them, with the
 * page and its not-met words, to a five-argument MissionWords overload inside a list section.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.study.ExamService

/** Mission header card: theme, title, outcome, and the button that starts practice on the mission's items. */
@Composable
internal fun MissionHeader(
    page: MissionPage,
    mission: ExamMission,
    palette: Palette,
    request: MutableState<PracticeRequest?>
) {
    // Vertical padding is 14.5 dp plus Space.xs on each side, and the three rows are separated by
    // Space.xs.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = listMargin(), vertical = 14.5.dp + Space.xs),
        verticalArrangement = Arrangement.spacedBy(Space.xs)
    ) {
        Txt(
            page.themeTitle,
            IosTextStyle.footnote,
            palette.secondary,
            FontWeight.SemiBold,
            tracking = Style.cardLabelTracking
        )
        Txt(mission.titleZh, IosTextStyle.title2, palette.label, FontWeight.Bold)
        IconLabel(
            mission.outcomeZh,
            "flag.fill",
            IosTextStyle.callout,
            Modifier.padding(top = Space.xxs),
            palette.label,
            palette.accent,
            iconWidth = 26.dp
        )
    }
    ListDivider(listMargin() + 39.dp)
    // Clicking only assigns request.value, replacing any earlier request. The queue keeps
    // page.items in order, and ExamService.startIndex receives it together with the ids that have
    // a latest record.
    PrimaryButton(
        page.startLabel,
        Modifier.padding(16.dp, 8.dp),
        onClick = {
            val queue = page.items.map { it.id }
            // Resume from the first item without a latest record.
            request.value = PracticeRequest(
                mission.titleZh,
                queue,
                ExamService.startIndex(queue, page.latest.keys)
            )
        }
    )
}

/**
 * Public entry point that gathers composition locals so the overload that builds the rows needs no
 * ambient lookups.
 */
@Composable
internal fun MissionWords(page: MissionPage) {
    val model = LocalApp.current
    val palette = LocalPalette.current
    val navigator = LocalNavigator.current
    // notMet is read once, so the header count and the rows use the same list.
    val notMet = page.notMet
    // The header count is words minus notMet over words. For example, 12 words with 5 not met
    // shows 7 / 12.
    ListSection(
        header = {
            SectionHeader("\u76ee\u6807\u8bcd \u00b7 \u5b66\u8fc7 ${page.words.size - notMet.size} / ${page.words.size}")
        },
        footer = {
            SectionNote(
                text = "\u8fd9\u4e9b\u8bcd\u6765\u81ea\u8bcd\u5e93\uff0c\u505a\u9898\u65f6\u4f1a\u7528\u5230\u3002\"\u5b66\u8fc7\"\u6307\u5728\u6bcf\u65e5\u5b66\u4e60\u91cc\u89c1\u8fc7\uff1b\u70b9\u5f00\u53ef\u4ee5\u770b\u8bcd\u6761\u3002\"\u5148\u5b66\u8fd9\u4e9b\u8bcd\"\u628a\u6ca1\u5b66\u8fc7\u7684\u8bcd\u5f53\u4f5c\u65b0\u8bcd\u5b66\u4e00\u904d\uff0c\u7b97\u5728\u4eca\u5929\u7684\u65b0\u8bcd\u91cc\u3002",
            )
        },
        content = {
            MissionWords(page, notMet, model, navigator, palette)
        }
    )
}
