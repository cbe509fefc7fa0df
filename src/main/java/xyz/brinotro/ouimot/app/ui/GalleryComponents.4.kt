package xyz.brinotro.ouimot.app.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun FiguresPage() {
    val palette = LocalPalette.current
    var reviews by remember { mutableIntStateOf(3) }
    Page(Space.s) {
        Column(Modifier.card(Space.hero), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            CardHeader("记忆", "brain.head.profile")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.m)) {
                // The weighted column fills whatever the fixed 84dp ring box leaves over.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BigNumber(10, size = 56f)
                    Txt("个词，你现在大概还记得", IosTextStyle.subheadline, palette.secondary, FontWeight.Medium)
                }
                Box(Modifier.size(84.dp), contentAlignment = Alignment.Center) {
                    // The ring value and the "100%" label are set separately, so changing one does
                    // not update the other.
                    ActivityRings(listOf(RingValue("kept", 1.0, palette.memory)), Modifier.fillMaxSize(), ringWidth = 10.dp)
                    Txt(
                        AnnotatedString("100%"),
                        Style.font(IosTextStyle.subheadline, FontWeight.Bold, LocalFonts.current.figure, true),
                        palette.label,
                    )
                }
            }
            // The "10" here repeats the BigNumber above by hand and must be kept in step with it.
            Txt("学过 10 个。这个数按每个词此刻还记得的把握估算，不是学过的词数。", IosTextStyle.footnote, palette.secondary)
        }

        Column(
            Modifier.card(Space.hero),
            verticalArrangement = Arrangement.spacedBy(Space.l),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ActivityRings(
                listOf(
                    RingValue("reviews", 1.0, palette.reviews),
                    RingValue("new", 0.62, palette.newWords),
                    RingValue("minutes", 0.35, palette.minutes),
                ),
                ringWidth = 20.dp,
                gap = Space.xxs,
                modifier = Modifier
                    .padding(top = Space.xs)
                    .width(196.dp),
            )
            Row(Modifier.fillMaxWidth()) {
                // Each entry: value, label, (accent color, unit)
                val items = listOf(
                    Triple(reviews, "今天作答", palette.reviews to "次"),
                    Triple(10, "新词", palette.newWords to "个"),
                    Triple(2, "用时", palette.minutes to "分钟"),
                )
                // Each entry destructures to value, label and style. style.first is the accent
                // colour used for the dot, number and unit; style.second is the unit text.
                items.forEach { (value, label, style) ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(7.dp).background(style.first, RoundedCornerShape(50)))
                            Txt(label, IosTextStyle.subheadline, palette.secondary, FontWeight.SemiBold)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalAlignment = Alignment.Top) {
                            // Both the number and the unit align by baseline, so the 30-size
                            // figure and the footnote unit share one text baseline. For these two
                            // children this takes the place of the row's Top alignment.
                            BigNumber(value, Modifier.alignByBaseline(), size = 30f, color = style.first)
                            Txt(style.second, IosTextStyle.footnote, style.first, FontWeight.SemiBold, modifier = Modifier.alignByBaseline())
                        }
                    }
                }
            }
            TintedButton("再学 5 个新词")
        }

        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            CardHeader("记忆", "brain.head.profile", symbolOnTop = true)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Txt("你现在记得", IosTextStyle.subheadline, palette.secondary)
                BigNumber(10, suffix = "个词")
            }
            CapsuleProgress(0.4, Modifier, 0.15)
            CapsuleProgress(0.75, color = palette.newWords, height = 5.dp)
        }
    }
}

@Composable
private fun ListsPage() {
    val palette = LocalPalette.current
    Page(Space.s) {
        Column(Modifier.card(Space.hero)) {
            CardHeader("最近练习", "clock.arrow.circlepath")
            listOf(
                Triple("ramen", "拉面", true),
                Triple("sushi", "寿司", null),
                Triple("tofu", "豆腐", null),
            ).forEachIndexed { i, (id, meaning, weak) ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Txt(id, IosTextStyle.body, palette.label, FontWeight.SemiBold, mono = true, maxLines = 1)
                        Txt(meaning, IosTextStyle.footnote, palette.secondary, maxLines = 1)
                    }
                    // The spacer absorbs the free width, pinning the arrow to the trailing edge
                    // whatever the word length.
                    Spacer(Modifier.weight(1f))
                    Icon(name = "arrow.right", size = 14.dp, weight = FontWeight.SemiBold, color = palette.tertiary)
                }
                // The hard-coded index puts a divider between the three rows and none after the
                // last. Adding or removing a row means updating the 2.
                if (i < 2) HRule(leadingPadding = 0.dp)
            }
            // The clip comes before background so the fill takes the pill shape. Padding comes
            // after fillMaxWidth, so it insets the content rather than the width.
            Row(Modifier.clip(pill).background(palette.fill).fillMaxWidth().padding(13.dp), horizontalArrangement = Arrangement.Center) {
                Icon(name = "clock.arrow.circlepath", size = 14.dp, color = palette.label)
                Spacer(Modifier.width(Space.xxs))
                Txt("完整历史", IosTextStyle.headline, palette.label, FontWeight.SemiBold)
            }
        }

        Column(Modifier.card(Space.hero)) {
            CardHeader("单元", "list.bullet", trailingIcon = "chevron.right")
            listOf(
                Triple("日常用语", "2/14", 2 to 14),
                Triple("食物", "1/10", 1 to 10),
                Triple("高频动词", "0/16", 0 to 16),
            ).forEachIndexed { i, (name, frac, ratio) ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    // Weight makes this column take the width left over after the chevron, so the
                    // chevron stays at the trailing edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xxs)) {
                            // The name takes the row's spare width, which pushes the fraction to
                            // the right. Long names are cut to one line instead of shoving the
                            // fraction out of view.
                            Txt(name, IosTextStyle.body, palette.label, FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
                            Txt(frac, IosTextStyle.footnote, palette.secondary, mono = true)
                        }
                        CapsuleProgress(ratio.first.toDouble() / ratio.second, height = 5.dp)
                    }
                    Icon(name = "chevron.right", size = 12.dp, weight = FontWeight.Bold, color = palette.tertiary)
                }
                // The same rule applies here: the 2 is tied to this three-item list, so rules fall
                // only between rows.
                if (i < 2) HRule(leadingPadding = 0.dp)
            }
        }
    }
}
