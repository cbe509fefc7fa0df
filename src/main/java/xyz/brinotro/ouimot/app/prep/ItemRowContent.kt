/*
 * Builds the trailing part of a list row: a right-aligned index in a fixed 22dp column, a title
 * that fills the remaining width, and then either an "未答" caption or a status mark for the
 * attempt. The mark comes from the attempt's nullable correct flag. True splits on isAssisted,
 * false shows a red cross, and null falls back to a self-score or a pencil symbol.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Palette
import xyz.brinotro.ouimot.app.ui.SfSymbol
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.symbolSize
import xyz.brinotro.ouimot.study.ExamAttempt

/** 行首序号列宽。 */
private val RowIndex = 22.dp

/**
 * 列表行内容：序号、标题，以及未答提示或判定标记。
 */
@Composable
internal fun RowScope.ItemRowContent(
    index: String,
    palette: Palette,
    title: String,
    maxLines: Int,
    unanswered: Boolean,
    attempt: ExamAttempt?,
) {
    // The fixed width plus end alignment lines up indices of different lengths, such as "9" and
    // "10", on their right edge.
    Txt(AnnotatedString(index), Style.ordinal(IosTextStyle.footnote, FontWeight.Normal), palette.secondary,
        Modifier.width(RowIndex), TextAlign.End)
    Spacer(Modifier.size(Space.s))
    // weight(1f) gives the title all leftover width, which keeps the trailing mark pushed to the
    // row's end.
    Txt(AnnotatedString(title), Style.sentence(IosTextStyle.subheadline), palette.label,
        Modifier.weight(1f), maxLines = maxLines)
    Spacer(Modifier.size(Space.s))
    // Unanswered takes precedence, so a non-null attempt is not shown in that case.
    if (unanswered) {
        Txt("未答", IosTextStyle.caption, palette.secondary)
    } else {
        AttemptMark(attempt)
    }
}

/** 判定标记：✓ 绿色答对 / 橙色空心勾借助提示答对 / ✗ 红色答错；未判定时显示自评分或已提交。 */
@Composable
fun AttemptMark(attempt: ExamAttempt?) {
    // 没有作答记录时不显示。
    if (attempt == null) return
    // Mark colors come from the composition-local palette, not the palette parameter passed to the
    // row.
    val s = LocalPalette.current
    // All three symbol states share the body-derived size.
    val size = symbolSize(IosTextStyle.body)
    when (attempt.correct) {
        true -> if (!attempt.isAssisted) SfSymbol(
            "checkmark.circle.fill", size, s.good,
            Modifier.semantics { contentDescription = "答对" },
            FontWeight.Normal,
        ) else SfSymbol(
            // 借助提示答对：空心勾，橙色。
            "checkmark.circle", size, s.system.orange,
            Modifier.semantics {
                contentDescription = "借助提示答对"
            },
            FontWeight.Normal,
        )
        false -> SfSymbol("xmark.circle.fill", size, s.system.red,
            Modifier.semantics { contentDescription = "答错" },
            FontWeight.Normal)
        // A null correct flag means the attempt has not been judged.
        null -> {
            val selfScore = attempt.selfScore
            val selfMax = attempt.selfMax
            // Both values must be present. If only one is set, the pencil is shown instead. For
            // example, score 3 and max 5 render "3/5".
            if (selfScore != null && selfMax != null) {
                // 自评得分：显示 "得分/满分"。
                Txt(
                    "$selfScore/$selfMax",
                    IosTextStyle.caption, color = s.secondary,
                    modifier = Modifier.semantics {
                        // Screen readers get the score spelled out in words instead of the slash
                        // form.
                        contentDescription = "自评 $selfScore 分，满分 $selfMax"
                    },
                    monospacedDigits = true,
                )
            } else {
                // 已提交但未判定，且没有自评分。
                SfSymbol(
                    "pencil.circle.fill", size, s.secondary,
                    Modifier.semantics { contentDescription = "已提交" },
                    FontWeight.Normal,
                )
            }
        }
    }
}
