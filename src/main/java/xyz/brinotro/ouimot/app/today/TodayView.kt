/*
 * Builds the Today home screen. It loads a TodayOverview and a DoneToday tally off the main
 * thread, then draws a greeting, activity rings, counts, a study button and the memory, exam and
 * cram cards. State is shared through the app object: `revision` triggers a reload, `opensSession`
 * triggers a delayed session start, and setting `studying` starts a session (0 from the main
 * button, 5 for extra new words). Helper composables only read the loaded values and never write
 * them back.
 */
package xyz.brinotro.ouimot.app.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.ui.ActivityRings
import xyz.brinotro.ouimot.app.ui.BigNumber
import xyz.brinotro.ouimot.app.ui.CardHeader
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LargeTitle
import xyz.brinotro.ouimot.app.ui.PrimaryButton
import xyz.brinotro.ouimot.app.ui.RingValue
import xyz.brinotro.ouimot.app.ui.RoundButton
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Symbol
import xyz.brinotro.ouimot.app.ui.TintedButton
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.card
import xyz.brinotro.ouimot.app.ui.cardButton
import xyz.brinotro.ouimot.app.ui.localApp
import xyz.brinotro.ouimot.app.ui.localNavigator
import xyz.brinotro.ouimot.app.ui.localPalette
import xyz.brinotro.ouimot.app.ui.rememberReturns
import xyz.brinotro.ouimot.core.NewWordAllowance
import xyz.brinotro.ouimot.study.CramOutlook
import xyz.brinotro.ouimot.study.TodayOverview

// The Today home: greeting, activity rings, and the remembered / exam / cram cards.

private data class Figure(val value: Int, val label: String, val color: Color, val unit: String? = null)

@Composable
fun TodayView() {
    val app = localApp.current
    val p = localPalette.current
    val nav = localNavigator.current
    /**
     * Without services the screen composes nothing at all, not even the top bar.
     */
    val services = app.services ?: return

    /**
     * Stays null until the first load finishes; while it is null a 120 dp spacer holds the place
     * of the cards.
     */
    var today by remember { mutableStateOf<TodayOverview?>(null) }
    var done by remember { mutableStateOf(DoneToday()) }
    val returns = rememberReturns()

    // The dashboard's projections are pure reads; they rerun when the vocabulary
    // changes or a session returns.
    LaunchedEffect(app.revision, returns.intValue) {
        // The load runs on the IO dispatcher and the results are assigned back on the effect's
        // coroutine. A change in either key cancels a load still in flight and starts a fresh one,
        // so stale results are never written.
        val (t, d) = withContext(Dispatchers.IO) { loadToday(services) }
        today = t
        done = d
    }

    // When asked to open a session, start one after a short delay.
    LaunchedEffect(app.opensSession) {
        // Resetting `opensSession` to false relaunches this effect, and the guard makes that pass
        // a no-op. If the flag is cleared by something else during the 600 ms wait, the effect is
        // cancelled and no session starts.
        if (app.opensSession) {
            delay(600)
            app.opensSession = false
            // Zero is the same value the main "开始/继续" button passes.
            app.studying = 0
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar: glyph page-link to Progress & Settings.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Space.page, vertical = Space.xs),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            RoundButton("person.crop.circle", description = "进度和设置") {
                // `pushOnce` is used both here and on the memory card to open a route from this
                // screen.
                nav.pushOnce(TodayRoutes.settings())
            }
        }
        Spacer(Modifier.height(Space.m))

        LargeTitle(greeting(), dateLine())
        Spacer(Modifier.height(Space.m))

        // Copied to a local so the null check smart-casts; the delegated state property itself
        // cannot be smart-cast.
        val t = today
        Column(
            modifier = Modifier.padding(horizontal = Space.page),
            verticalArrangement = Arrangement.spacedBy(Space.m),
            horizontalAlignment = Alignment.Start,
        ) {
            if (t == null) {
                Spacer(Modifier.height(120.dp))
            } else {
                Hero(t, done)
                Details(t)
            }
        }

        // Extra bottom space so the last card can scroll clear of whatever sits at the bottom of
        // the screen.
        Spacer(Modifier.height(Space.xl + 96.dp))
    }
}

// MARK: - Greeting and date

private fun greeting(): String = when (LocalTime.now().hour) {
    in 4..10 -> "早上好"
    in 11..13 -> "中午好"
    in 14..17 -> "下午好"
    else -> "晚上好"
}

private fun dateLine(): String {
    val now = ZonedDateTime.now()
    // `dayOfWeek.value` runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the
    // Monday-first list.
    val weekday = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")[now.dayOfWeek.value - 1]
    return "${now.monthValue}月${now.dayOfMonth}日 $weekday"
}

// MARK: - Hero (the activity rings)

private fun ringFraction(done: Int, target: Int): Double =
    if (target == 0) (if (done > 0) 1.0 else 0.0) else done.toDouble() / (done + target).toDouble()

@Composable
private fun Hero(today: TodayOverview, done: DoneToday) {
    val app = localApp.current
    val p = localPalette.current
    // Drives three choices below: which counts to show, whether the finished note appears, and
    // which button is offered.
    val hasWork = today.due > 0 || today.newWords > 0

    Column(
        modifier = Modifier.fillMaxWidth().card(padding = Space.hero),
        verticalArrangement = Arrangement.spacedBy(Space.l),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Three rings: reviews, new words and minutes.
        ActivityRings(
            rings = listOf(
                RingValue("reviews", ringFraction(done.answers, today.due), p.reviews),
                RingValue("new", ringFraction(done.newWords, today.newWords), p.newWords),
                RingValue("minutes", ringFraction(done.minutes, today.estimatedMinutes), p.minutes),
            ),
            modifier = Modifier.padding(top = Space.xs).size(196.dp),
            lineWidth = 20.dp,
            spacing = Space.xxs,
        )

        if (hasWork) {
            // Shows the work still to do, without units.
            Figures(
                listOf(
                    Figure(today.due, "复习", p.reviews),
                    Figure(today.newWords, "新词", p.newWords),
                    Figure(today.estimatedMinutes, "分钟左右", p.minutes),
                )
            )
        } else {
            // Nothing left to do: show today's outcome if study already started,
            // then the finished note.
            if (today.startedToday) {
                // Shows the work done today, with units. It appears only if study began today, so
                // a day with nothing scheduled shows just the finished note.
                Figures(
                    listOf(
                        Figure(done.answers, "今天作答", p.reviews, "次"),
                        Figure(done.newWords, "新词", p.newWords, "个"),
                        Figure(done.minutes, "用时", p.minutes, "分钟"),
                    )
                )
            }
            Finished(today)
        }

        if (hasWork) {
            // If there is work, the main button starts a session. If not, the extra-words button
            // is offered unless the new-word limit is `examSoon` or `paused`, the two limits whose
            // notes say no new words are added.
            val title = if (today.startedToday) "继续" else "开始"
            PrimaryButton(title, modifier = Modifier.fillMaxWidth()) { app.studying = 0 }
        } else if (today.newWordLimit != NewWordAllowance.Limit.examSoon &&
            today.newWordLimit != NewWordAllowance.Limit.paused
        ) {
            TintedButton("再学 5 个新词", modifier = Modifier.fillMaxWidth()) { app.studying = 5 }
        }
        // Only the four limits handled in `limitText` produce a note; any other limit returns null
        // and hides the row.
        limitText(today)?.let { text ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Symbol("info.circle", size = 15.sp, color = p.secondary)
                Spacer(Modifier.width(Space.xxs + 2.dp))
                Txt(text, IosTextStyle.footnote, color = p.secondary)
            }
        }
    }
}

@Composable
private fun Figures(figures: List<Figure>) {
    val p = localPalette.current
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Each column gets weight 1, so the three counts share the width equally whatever their
        // digit count.
        figures.forEach { fig ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clearAndSetSemantics {
                        // Replaces the dot, label and number with one spoken phrase, for example
                        // "新词 12个"; without a unit it reads "复习 8".
                        contentDescription = "${fig.label} ${fig.value}${fig.unit ?: ""}"
                    },
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).background(fig.color, CircleShape))
                    Spacer(Modifier.width(Space.xxs))
                    Txt(fig.label, IosTextStyle.subheadline, color = p.secondary, weight = FontWeight.SemiBold)
                }
                BigNumber(fig.value, unit = fig.unit, size = 30f, color = fig.color)
            }
        }
    }
}

@Composable
private fun Finished(today: TodayOverview) {
    val p = localPalette.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The headline changes with `startedToday`; the advice line under it is always the same.
        Txt(
            if (today.startedToday) "今天的都学完了。" else "今天没有要学的。",
            IosTextStyle.title3,
            color = p.label,
            weight = FontWeight.SemiBold,
            align = TextAlign.Center,
        )
        Txt(
            "明天再来。隔开来复习，比今天多刷几遍记得久。",
            IosTextStyle.subheadline,
            color = p.secondary,
            align = TextAlign.Center,
        )
    }
}

// MARK: - Remembered and exam

@Composable
private fun Details(today: TodayOverview) {
    // A null `daysUntilExam` means no exam card, and the memory card then takes the full width.
    val days = today.daysUntilExam
    if (days != null) {
        // `IntrinsicSize.Min` plus `fillMaxHeight` on both cards makes them equal height, set by
        // the taller one, so their bottom-aligned numbers line up.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.Top,
        ) {
            Remembered(today, modifier = Modifier.weight(1f).fillMaxHeight())
            Exam(days, modifier = Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        Remembered(today, modifier = Modifier.fillMaxWidth())
    }

    // Cram shows only while there are words left and days left to learn them in.
    today.cram?.let { cram ->
        if (cram.wordsLeft > 0 && cram.daysLeft > 0) {
            CramCard(cram)
        }
    }
}

@Composable
private fun Remembered(today: TodayOverview, modifier: Modifier) {
    val p = localPalette.current
    val nav = localNavigator.current
    Column(
        modifier = modifier
            .cardButton { nav.pushOnce(TodayRoutes.progress()) }
            .card()
            .clearAndSetSemantics {
                contentDescription = "记忆：你现在记得 ${today.rememberedWords} 个词。查看进度"
            },
        verticalArrangement = Arrangement.spacedBy(Space.s),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHeader("记忆", "brain.head.profile", chevron = true)
        // The weighted spacer pushes the number to the bottom of the card, which matters when the
        // row has stretched the card to match the exam card.
        Spacer(Modifier.weight(1f))
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Txt("你现在记得", IosTextStyle.subheadline, color = p.secondary)
            BigNumber(today.rememberedWords, unit = "个词", size = 34f)
        }
    }
}

@Composable
private fun Exam(days: Int, modifier: Modifier) {
    val p = localPalette.current
    Column(
        modifier = modifier.card().clearAndSetSemantics {
            // Zero days is shown and spoken as "exam today" rather than as a count of 0.
            contentDescription = if (days == 0) "今天考试" else "离考试还有 $days 天"
        },
        verticalArrangement = Arrangement.spacedBy(Space.s),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHeader("考试", "calendar")
        Spacer(Modifier.weight(1f))
        if (days == 0) {
            Txt("今天考试", IosTextStyle.title, color = p.label, weight = FontWeight.Bold)
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Txt("离考试还有", IosTextStyle.subheadline, color = p.secondary)
                BigNumber(days, unit = "天", size = 34f)
            }
        }
    }
}

@Composable
private fun CramCard(cram: CramOutlook) {
    val p = localPalette.current
    Column(
        modifier = Modifier.fillMaxWidth().card().clearAndSetSemantics {
            // The spoken description combines the header's per-day figure with both counts, so a
            // screen reader hears everything shown on the card.
            contentDescription = "高压备考：还有 ${cram.wordsLeft} 个词没学，${cram.daysLeft} 天内学完，每天 ${cram.perDay} 个新词"
        },
        verticalArrangement = Arrangement.spacedBy(Space.s),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHeader(
            "高压备考",
            "flame.fill",
            trailing = "每天 ${cram.perDay} 个新词",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.xl),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Txt("还没学的词", IosTextStyle.subheadline, color = p.secondary)
                BigNumber(cram.wordsLeft, unit = "个", size = 30f)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Txt("学完期限", IosTextStyle.subheadline, color = p.secondary)
                BigNumber(cram.daysLeft, unit = "天内", size = 30f)
            }
        }
    }
}

// MARK: - New-word allowance note

private fun limitText(today: TodayOverview): String? = when (today.newWordLimit) {
    NewWordAllowance.Limit.timeBudget ->
        "今天的复习已经占了大部分时间，所以新词少一些。想多学，做完后可以再加。"
    NewWordAllowance.Limit.halved ->
        "到期的复习比平时多不少，今天的新词减半。"
    NewWordAllowance.Limit.paused ->
        "到期的复习堆得很多，今天先不加新词，把复习做完。"
    NewWordAllowance.Limit.examSoon ->
        "考试就在一周之内：不再加新词，专心复习。"
    else -> null
}
