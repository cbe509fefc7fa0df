/*
 * Builds list rows for a study mission's words and for exam items. MissionWords walks the page's
 * words, linking each row to that word's route and marking whether the page counts it as met, then
 * may add a row that narrows the model's study set. numberInset shrinks 7.5 dp per character from
 * 22: "1" gives 14.5 dp, "12" gives 7 dp, and "123" clamps to 0.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.library.WordRoute
import xyz.brinotro.ouimot.app.library.WordRow
import xyz.brinotro.ouimot.app.library.WordStatus
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.Navigator
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.study.ExamAttempt

@Composable
internal fun ColumnScope.MissionWords(
    page: MissionPage,
    list: List<Word>,
    model: AppModel,
    navigator: Navigator,
    palette: Palette,
) {
    // Dividers go only between rows, so the first row has none.
    page.words.forEachIndexed { index, word ->
        if (index > 0) ListDivider()
        // The click lambda is remembered per navigator and word, so recomposition reuses it unless
        // either changes.
        ListRow(onClick = remember(navigator, word) {
            { navigator.pushOnce(WordRoute(word.id)) }
        }) {
            WordRow(word, Modifier.weight(1f))
            Spacer(Modifier.size(Space.xs))
            // Met words show their state for the page's day plus a labelled checkmark, while unmet
            // ones show only a caption.
            if (page.isMet(word)) {
                WordStatus(page.states[word.id], page.today)
                Spacer(Modifier.size(Space.xs))
                SfSymbol(
                    "checkmark.circle.fill", symbolSize(IosTextStyle.body), palette.good,
                    Modifier.semantics { contentDescription = "学过" },
                )
            } else {
                Txt("还没学", IosTextStyle.caption, palette.secondary)
            }
            Spacer(Modifier.size(Space.s))
            RowChevron()
        }
    }
    // With an empty list no divider or action row is drawn.
    if (list.isNotEmpty()) {
        ListDivider()
        // Tapping replaces the study filter with the list's word ids and resets studying to 0.
        ListRow(onClick = remember(model, list) {
            { model.studyingOnly = list.map { it.id }; model.studying = 0 }
        }) {
            Txt(
                "先学这些词 · ${list.size} 个", IosTextStyle.body, palette.accent,
                weight = FontWeight.SemiBold,
            )
        }
    }
}

/** 按编号位数缩进 —— 让题干不论几位编号都落在同一列 */
fun numberInset(number: String): Dp =
    (22.0 - number.length * 7.5).coerceAtLeast(0.0).dp

/**
 * 一道题的列表行 —— 编号、题干与作答情况，点击触发 onClick。
 */
@Composable
internal fun ItemRow(
    number: String,
    prompt: String,
    attempt: ExamAttempt?,
    maxLines: Int,
    unanswered: Boolean = false,
    onClick: () -> Unit,
) {
    // The palette comes from the composition local and is passed down, so callers don't supply
    // colours.
    val palette = localPalette.current
    ListRow(onClick = onClick) {
        ItemRowContent(number, palette, prompt, maxLines, unanswered, attempt)
    }
}
