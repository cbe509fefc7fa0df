package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ListsPage(contentPadding: PaddingValues) {
    val palette = LocalPalette.current
    Page(contentPadding = contentPadding) {
        SectionTitle("情境")
        Row(
            modifier = Modifier.card(),
            horizontalArrangement = Arrangement.spacedBy(Space.m),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Glyph("map", IosTextStyle.title2)
            // The weight lets this column take the leftover width, which keeps the chevron at the
            // trailing edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
                Txt("情境任务", IosTextStyle.headline)
                Txt("12 个主题 · 24 个任务包", IosTextStyle.subheadline, color = palette.secondary)
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.xs)
                ) {
                    // The fraction 0.25 must match the "6/24" label beside it; change both
                    // together.
                    CapsuleProgress(0.25, Modifier.weight(1f), height = 5.dp)
                    Txt("6/24", IosTextStyle.caption, color = palette.secondary, monospacedDigits = true)
                }
            }
            Symbol("chevron_right", symbolSize(IosTextStyle.footnote), palette.tertiary, false, weight = FontWeight.SemiBold)
        }

        // The total must equal the sum of the row counts below: 288 + 96 + 96 + 48 + 48 = 576.
        SectionTitle("技能练习", trailing = "共 576 题")
        Column(modifier = Modifier.fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(Corner.card))
            .hairline(RoundedCornerShape(Corner.card))
        ) {
            // A divider goes before every row but the first. Its start inset of Space.m +
            // Glyph.width + Space.s lines it up with the labels rather than the icons.
            listOf(
                "text.book.closed" to ("词汇" to 288),
                "headphones" to ("听力" to 96),
                "book" to ("阅读" to 96),
                "pencil.line" to ("写作" to 48),
                "bubble.left.and.bubble.right" to ("口语" to 48)
            ).forEachIndexed { i, (symbol, countPair) ->
                if (i > 0) RowDivider(start = Space.m + Glyph.width + Space.s)
                CardRow(modifier = Modifier.rowButton {}) {
                    Symbol(symbol, symbolSize(IosTextStyle.body), palette.system.orange)
                    // The weight pushes the count and chevron to the trailing edge whatever the
                    // label length.
                    Txt(countPair.first, IosTextStyle.body, modifier = Modifier.weight(1f))
                    Txt("${countPair.second} 题", IosTextStyle.subheadline, color = palette.secondary, monospacedDigits = true)
                    Symbol("chevron_right", symbolSize(IosTextStyle.footnote), palette.tertiary, weight = FontWeight.SemiBold)
                }
            }
        }
        CardFooter("按情境练，按技能练，再用模拟考计时测一遍。题目都是为练习独立编写的，不是官方考题。")

        // Measure wider than the page by the page inset on both sides and shift left,
        // so the group spans edge to edge.
        Box(
            Modifier
                .padding(horizontal = 0.dp)
                .layout { m, constraints ->
                    val placeable = m.measure(
                        constraints.copy(maxWidth = constraints.maxWidth + Space.page.roundToPx() * 2)
                    )
                    // Report only the incoming max width so the parent sees no overflow; the
                    // height comes from the child. With a 360 px max and a 16 px inset, the child
                    // may measure up to 392 px.
                    layout(constraints.maxWidth, placeable.height) {
                        // Shifting left by one inset leaves equal overhang on both sides, matching
                        // the two insets added to the measured width.
                        placeable.place(-Space.page.roundToPx(), 0)
                    }
                }
        ) {
            Group {
                GroupRow(
                    "chart.bar.fill",
                    palette.memory,
                    "进度",
                    trailing = {
                        Txt("今天 65%", color = LocalPalette.current.secondary, monospacedDigits = true)
                        Symbol("chevron_right", symbolSize(IosTextStyle.footnote), LocalPalette.current.tertiary, weight = FontWeight.SemiBold)
                    }
                )
                GroupRow(
                    "leaf.fill",
                    palette.system.green,
                    "轻松",
                    subtitle = "约 10 分钟，最多 5 个新词"
                )
                GroupRow(
                    "calendar",
                    palette.system.red,
                    "我有考试日期",
                    trailing = {
                        Symbol("chevron_right", symbolSize(IosTextStyle.footnote), LocalPalette.current.tertiary, weight = FontWeight.SemiBold)
                    }
                )
                GroupRow(
                    "brain.head.profile",
                    palette.system.indigo,
                    "拼写题默拼",
                    hairline = true,
                    trailing = {
                        LiquidSwitch(true, {})
                    }
                )
            }
        }
    }
}
