/*
 * Renders fixed preview screens built from the app's shared UI pieces. Gallery picks one by a
 * string key: "components" goes to ComponentsGallery with a page number, and every other key goes
 * to a full-size Box filled with the palette's page color. Inside that Box, "settings" and "card"
 * pick their samples, and any other key falls back to the Today sample. A floating tab bar is laid
 * over every sample except the card. The samples read colors and fonts from LocalPalette and
 * LocalFonts and show hard-coded text and numbers. Only the settings sample keeps local state, and
 * that state is lost when it leaves composition.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * page defaults to 1 and is read only by the components branch. For example, Gallery("home") shows
 * the Today sample with the tab bar, because both whens fall through to their else.
 */
@Composable
fun Gallery(screen: String, page: Int = 1) {
    val p = LocalPalette.current
    when (screen) {
        "components" -> ComponentsGallery(page)
        else -> Box(Modifier.fillMaxSize().background(p.page), contentAlignment = Alignment.TopStart) {
            // This inner when has its own else, so an unknown key still draws TodaySample instead
            // of an empty page.
            when (screen) {
                "settings" -> SettingsSample()
                "card" -> WordCardSample()
                else -> TodaySample()
            }
            // It is drawn after the sample, so it sits on top of it in the Box. The card sample is
            // excluded because it pads the navigation bar itself and ends with its own bottom
            // actions.
            if (screen != "card") FloatingTabBar(0, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = Space.xs))
        }
    }
}

@Composable
private fun TodaySample() {
    val p = LocalPalette.current
    // verticalScroll comes before statusBarsPadding, so the status-bar inset belongs to the
    // scrolled content and scrolls away with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.page, vertical = Space.xs), horizontalArrangement = Arrangement.End) {
            RoundButton(symbol = "account_circle")
        }
        Spacer(Modifier.height(Space.l))
        LargeTitle("中午好", "10月31日 星期六")
        Spacer(Modifier.height(Space.l))
        Card(Modifier.padding(horizontal = Space.page), padding = Space.hero) {
            // Every ring has a progress of 0.0. Each one uses the same palette color as the
            // matching Amount in the row below.
            ActivityRings(listOf(RingValue("reviews", 0.0, p.reviews), RingValue("new", 0.0, p.newWords), RingValue("minutes", 0.0, p.minutes)), Modifier.align(Alignment.CenterHorizontally).padding(top = Space.s).width(196.dp), lineWidth = 20.dp, spacing = Space.xxs)
            Spacer(Modifier.height(Space.l))
            // Each Amount gets weight(1f), so the row splits into three equal columns whatever the
            // text lengths are.
            Row(Modifier.fillMaxWidth()) {
                Amount("复习", "74", p.reviews, Modifier.weight(1f))
                Amount("新词", "10", p.newWords, Modifier.weight(1f))
                Amount("分钟左右", "13", p.minutes, Modifier.weight(1f))
            }
            Spacer(Modifier.height(Space.l))
            PrimaryButton("开始")
        }
        Spacer(Modifier.height(Space.m))
        Card(Modifier.padding(horizontal = Space.page)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Symbol("psychology", 24.sp, p.accent, false); Spacer(Modifier.width(Space.xs))
                Txt("记忆", 18.sp, color = p.secondary, weight = FontWeight.Medium, modifier = Modifier.weight(1f)); Chevron()
            }
            Spacer(Modifier.height(Space.l)); Txt("你现在记得", 18.sp, color = p.secondary)
            Row(verticalAlignment = Alignment.Bottom) {
                Txt("204", 44.sp, color = p.label, weight = FontWeight.ExtraBold, family = LocalFonts.current.figure)
                Spacer(Modifier.width(6.dp)); Txt("个词", 18.sp, color = p.secondary, modifier = Modifier.padding(bottom = 6.dp))
            }
        }
        // The tall bottom spacer lets the last card scroll up above the tab bar that Gallery lays
        // over the sample.
        Spacer(Modifier.height(120.dp))
    }
}

@Composable
private fun SettingsSample() {
    val p = LocalPalette.current
    // mode is an index into the four-row list below. It starts at 1, so the second row is checked
    // at first. The toggles start off. remember keeps the values through recomposition only.
    var mode by remember { mutableStateOf(1) }
    var exams by remember { mutableStateOf(false) }
    var autoPronounce by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding()) {
        Row(Modifier.padding(horizontal = Space.page, vertical = Space.xs), horizontalArrangement = Arrangement.Start) {
            RoundButton(symbol = "arrow_back_ios_new")
        }
        Spacer(Modifier.height(Space.m)); LargeTitle("设置")
        Spacer(Modifier.height(Space.m))
        Group {
            GroupRow("bar_chart", p.memory, "进度") { Chevron() }
            GroupRow("account_circle", Color(0xFF1E8BF0), "账号", last = true) {
                Txt("未登录", IosTextStyle.body, color = p.secondary); Spacer(Modifier.width(Space.xs)); Chevron()
            }
        }
        Spacer(Modifier.height(Space.l))
        Group(
            "每天学多少",
            "前三档选的是每天大约花的时间。新词数是上限：复习多的日子，新词会自动少一些。高压备考不看时间：全部词汇，认和拼写都练，按你定的日期学完。"
        ) {
            // The order of this list sets the index stored in mode. The last = index == 3 check
            // assumes exactly four entries, so adding a row means changing that number.
            listOf(
                Triple("eco", Color(0xFF34C759), "轻松" to "约 10 分钟，最多 5 个新词"),
                Triple("directions_walk", Color(0xFF1E8BF0), "标准" to "约 20 分钟，最多 10 个新词"),
                Triple("cruelty_free", Color(0xFFFF9500), "冲刺" to "约 40 分钟，最多 20 个新词"),
                Triple("local_fire_department", Color(0xFFFF3B30), "高压备考" to "全部词汇，按日期学完")
            ).forEachIndexed { index, (symbol, color, texts) ->
                Box(Modifier.pressable { mode = index }) {
                    // Check appears only where the index equals mode, so exactly one row is
                    // marked. Tapping the surrounding pressable Box sets mode and moves the mark.
                    GroupRow(symbol, color, texts.first, texts.second, last = index == 3) { if (mode == index) Check() }
                }
            }
        }
        Spacer(Modifier.height(Space.s))
        // The switch shows the state it is given and changes it only through this callback.
        // Without the assignment, a tap would do nothing.
        Group("考试") { GroupRow("calendar_month", Color(0xFFFF3B30), "我有考试日期", last = true) { IosSwitch(exams) { exams = it } } }
        Spacer(Modifier.height(Space.l))
        // A null title gives a group with only the footer text under it.
        Group(
            null,
            "不用打字：在心里拼出来，看答案后自己判断全对，或点错在哪（阴阳性、拼写、重音……）。"
        ) { GroupRow("psychology", p.memory, "拼写题默拼", last = true) { IosSwitch(autoPronounce) { autoPronounce = it } } }
        // Extra bottom space so the last group can clear the overlaid tab bar.
        Spacer(Modifier.height(140.dp))
    }
}

@Composable
private fun WordCardSample() {
    val p = LocalPalette.current; val f = LocalFonts.current
    // No tab bar is overlaid here, so the column pads both system bars. It does not scroll.
    // Instead, the weighted middle column takes whatever height is left.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.page, vertical = Space.xs), verticalAlignment = Alignment.CenterVertically) {
            RoundButton(symbol = "close")
            // The track is a clipped, pill-shaped bar. The inner 8.dp dot sits at its start and is
            // the filled part.
            Box(Modifier.weight(1f).padding(horizontal = Space.l).height(8.dp).clip(CircleShape).background(p.fill)) {
                Box(Modifier.size(8.dp).background(p.accent, CircleShape))
            }
            Row(Modifier.height(48.dp).background(p.chrome, CircleShape).padding(horizontal = Space.m), verticalAlignment = Alignment.CenterVertically) {
                Symbol("keyboard", 24.sp, p.label, false); Spacer(Modifier.width(6.dp)); Txt("打字", 17.sp, color = p.label, weight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(Space.s))
        Column(
            Modifier.padding(horizontal = Space.page).fillMaxWidth().weight(1f)
                .background(p.surface, RoundedCornerShape(Corner.deck)).padding(Space.l)
        ) {
            // weight(1f, fill = false) limits this box to the leftover height without forcing it
            // to fill that height. Because matchHeightConstraintsFirst is true, the square is
            // sized from that height first, so on a short screen it shrinks instead of pushing the
            // text below off the card.
            Box(Modifier.weight(1f, fill = false).aspectRatio(1f, matchHeightConstraintsFirst = true).align(Alignment.CenterHorizontally).clip(RoundedCornerShape(28.dp)).background(Color(0xFFF5EEE3)), contentAlignment = Alignment.Center) {
                Txt("clé", 110.sp, family = f.serif, weight = FontWeight.Normal, color = Color(0xFFD3CBC2))
            }
            Spacer(Modifier.height(Space.l))
            Row(Modifier.align(Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                // The 6.dp top padding moves the smaller article down against the larger word
                // beside it in the centered row.
                Txt("une ", 34.sp, family = f.serif, weight = FontWeight.Normal, color = p.feminine, modifier = Modifier.padding(top = 6.dp))
                Txt("clé", 46.sp, family = f.serif, weight = FontWeight.SemiBold, color = p.label)
                Spacer(Modifier.width(Space.s))
                // A tint of the accent at 0.11 alpha behind the icon, which is drawn in the full
                // accent color.
                Box(Modifier.size(46.dp).background(p.accent.copy(alpha = 0.11f), CircleShape), contentAlignment = Alignment.Center) { Symbol("volume_up", 26.sp, p.accent) }
            }
            Spacer(Modifier.height(Space.s))
            Row(Modifier.align(Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                Txt("名 · 阴", 14.sp, color = p.feminine, weight = FontWeight.Medium); Spacer(Modifier.width(Space.xs))
                Txt("钥匙", 21.sp, color = p.label, weight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(Space.m))
            // The clip comes before the background, so the well's fill follows the rounded
            // corners.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Corner.inner)).background(p.well).padding(Space.m)) {
                Txt("J'ai oublié ma clé à la maison.", 22.sp, color = p.label, family = f.serif, weight = FontWeight.Normal)
                Spacer(Modifier.height(Space.xs)); Txt("看中文", 15.sp, color = p.accent, weight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(Space.m))
        PrimaryButton("继续", Modifier.padding(horizontal = Space.page))
        Spacer(Modifier.height(Space.s))
        // fillMaxWidth gives the text the full width, so TextAlign.Center centers it on the screen
        // rather than inside a box the size of its own text.
        Txt("我认识这个词", 17.sp, color = p.accent, weight = FontWeight.Medium, align = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = Space.s))
    }
}
