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
    // The queue is rebuilt from page.items on every tap, in page order, so the start index is
    // computed against the same ids the request carries.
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
 * Mission word list section. The composition locals are read here and passed down to
 * MissionWordRows as plain arguments.
 */
@Composable
internal fun MissionWords(page: MissionPage) {
    val model = LocalApp.current
    val palette = LocalPalette.current
    val navigator = LocalNavigator.current
    // notMet is read once so the header count and the rows use the same list. The header shows
    // words minus notMet over words: 10 words with 3 not met reads 7 / 10.
    val notMet = page.notMet
    ListSection(
        header = {
            SectionHeader("\u76ee\u6807\u8bcd \u00b7 \u5b66\u8fc7 ${page.words.size - notMet.size} / ${page.words.size}")
        },
        footer = ComposableSingletonsPrepView.`lambda$_860816723`,
        content = {
            MissionWords(page, notMet, model, navigator, palette)
        }
    )
}
