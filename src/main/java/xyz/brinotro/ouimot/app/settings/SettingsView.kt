/*
 * Builds the Settings screen and the helpers it formats with. The SettingsView object turns paces,
 * account status, cram outlooks, dates and byte counts into display strings, icons and colors. The
 * SettingsView composable keeps each setting in local Compose state, fills it once from
 * loadSettings on an IO thread, and renders it as sections of rows. Changes to pace, finish date
 * and exam date run on the long-lived AppWork scope and are serialized by the writes mutex. Each
 * one records a Setting event, notifies the app and then recomputes the cram outlook shown in the
 * cram footer. The other toggles write straight to shared preferences, session settings or crash
 * reporting.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.crash.CrashReporter
import xyz.brinotro.ouimot.app.library.listMargin
import xyz.brinotro.ouimot.app.session.SessionSettings
import xyz.brinotro.ouimot.app.ui.Confirmation
import xyz.brinotro.ouimot.app.ui.ConfirmationDialog
import xyz.brinotro.ouimot.app.ui.DialogAction
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.SystemColors
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.anchor
import xyz.brinotro.ouimot.app.ui.rememberAnchor
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.Pace
import xyz.brinotro.ouimot.study.CramOutlook

/** Pure, view-independent logic for Settings. */
object SettingsView {

    // Settings — shared words
    // ────────── Word pace ──────────

    fun name(pace: Pace): String = when (pace) {
        // Row title for each pace; the when is exhaustive, so adding a Pace entry stops
        // compilation here and in detail, symbol and tint until it is mapped.
        Pace.light -> "轻松"
        Pace.standard -> "标准"
        Pace.intense -> "冲刺"
        Pace.cram -> "高压备考"
    }

    /**
     * Subtitle per pace: the first three give rough minutes and a cap on new words, while cram
     * says all words are learned by the chosen date.
     */
    fun detail(pace: Pace): String = when (pace) {
        Pace.light -> "约 10 分钟，最多 5 个新词"
        Pace.standard -> "约 20 分钟，最多 10 个新词"
        Pace.intense -> "约 40 分钟，最多 20 个新词"
        Pace.cram -> "全部词汇，按日期学完"
    }

    /**
     * Symbol names passed to ChoiceRow as systemImage, one per pace.
     */
    fun symbol(pace: Pace): String = when (pace) {
        Pace.light -> "leaf.fill"
        Pace.standard -> "figure.walk"
        Pace.intense -> "hare.fill"
        Pace.cram -> "flame.fill"
    }

    fun tint(pace: Pace, system: SystemColors): Color = when (pace) {
        Pace.light -> system.green
        Pace.standard -> system.blue
        Pace.intense -> system.orange
        Pace.cram -> system.red
    }

    // ────────── Cloud sync card ──────────

    fun accountLine(status: AppModel.AccountStatus, unsynced: Int): String = when (status) {
        // Only the signed-in state reads unsynced: 3 pending gives the count line, 0 gives the
        // plain signed-in label; both signed-out states ignore it.
        AppModel.AccountStatus.SignedOut -> "未登录"
        AppModel.AccountStatus.MustSignInAgain -> "需要重新登录"
        AppModel.AccountStatus.SignedIn -> if (unsynced > 0) "$unsynced 条待同步" else "已登录"
    }

    // ────────── Cram outlook ──────────

    private val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)

    fun describe(cram: CramOutlook): String {
        // Checked in order: no words left wins over no days left, and only when both are positive
        // is the full text built.
        if (cram.wordsLeft <= 0) return "所有的词都已经学过一遍，剩下的是复习。"
        if (cram.daysLeft <= 0) return "考试就在一周之内：不再加新词，专心复习。还有 ${cram.wordsLeft} 个词没学到。"
        var text = "还有 ${cram.wordsLeft} 个词没学，${cram.daysLeft} 天学完：每天 ${cram.perDay} 个新词，" + "每个词都要认得、也要拼得出。"
        // At 90 minutes or more the peak is shown in hours with one decimal, so 150 becomes 2.5
        // hours, while 85 stays in minutes; Locale.ROOT keeps the decimal point a dot.
        val time = if (cram.peakMinutes >= 90) "${"%.1f".format(Locale.ROOT, cram.peakMinutes / 60.0)} 小时" else "${cram.peakMinutes} 分钟"
        text += "\n越往后复习越多。按模拟估算，最重的时候每天大约 $time。把日期往后放，每天就轻一些。"
        // The two notes are appended independently, so one, both or neither can appear.
        if (!cram.reachable) text += "\n这个日期太近：每天最多 400 个新词，到那天学不完。"
        if (cram.cutShortByExam) text += "\n考试前 7 天不加新词，所以按考前一周学完来算。"
        return text
    }

    // ────────── Dates ──────────

    fun dayText(date: LocalDate): String = date.format(dayFormat)

    /**
     * Returns null instead of throwing when the text does not match yyyy-MM-dd.
     */
    fun day(text: String): LocalDate? = runCatching { LocalDate.parse(text, dayFormat) }.getOrNull()

    /** The last day to learn when finishing within [inDays] days, counting the current
     * study day as the first. */
    fun finish(inDays: Int, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        learningDate(now, zone).plusDays(inDays - 1L)

    /** The study day rolls over at 04:00 local time. */
    fun learningDate(now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        LocalDateTime.ofInstant(now, zone).minusHours(4).toLocalDate()

    // ────────── Size formatting ──────────

    /** Decimal KB/MB/GB/TB (×1000): whole KB, one decimal for MB, two above, trailing
     * zeros dropped. Past the top unit the value keeps growing in TB. */
    fun fileSize(bytes: Long): String {
        // Below 1,000 bytes the raw count is shown, except zero, which reads as 0 KB.
        if (bytes < 1_000) return if (bytes == 0L) "0 KB" else "$bytes 字节"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1_000.0
        var unit = 0
        // The threshold is 999.5 rather than 1000 so a value that would round up to 1000 moves to
        // the next unit: 999,600 bytes is 999.6 KB, then 0.9996 MB, formatted as 1.0 and trimmed
        // to 1 MB. The loop never goes past TB.
        while (value >= 999.5 && unit < units.lastIndex) {
            value /= 1_000
            unit++
        }
        val precision = when (unit) {
            0 -> 0
            1 -> 1
            else -> 2
        }
        val text = "%.${precision}f".format(Locale.ROOT, value)
        // Zeros are trimmed only when there is a decimal point, so whole KB such as 10 keeps its
        // zero; 2,500,000,000 bytes formats as 2.50 and ends as 2.5 GB.
        val trimmed = if ('.' in text) text.trimEnd('0').trimEnd('.') else text
        return "$trimmed ${units[unit]}"
    }
}

/**
 * Module-level scope that is not tied to the composition, so launched writes keep running after
 * the screen closes. SupervisorJob keeps one failed job from cancelling the others. Main.immediate
 * runs the block on the main thread, which is where the Compose state writes inside it happen.
 */
val AppWork = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
// Serializes setting writes so that rapid changes are recorded in order.
private val writes = Mutex()

@Composable
fun SettingsView() {
    val app = LocalApp.current
    // Without services the screen renders nothing.
    val services = app.services ?: return
    val navigator = LocalNavigator.current
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE; the same file and autoplay key are written at the autoplay
    // toggle.
    val preferences = remember { context.getSharedPreferences("ouimot", 0) }
    val session = remember { SessionSettings.of(context) }

    var autoplay by remember { mutableStateOf(preferences.getBoolean("autoplay", true)) }
    var crashReports by remember { mutableStateOf(CrashReporter.enabled) }
    var mentalSpelling by remember { mutableStateOf(session.mentalSpelling) }
    // Placeholders shown until the LaunchedEffect load finishes: standard pace, no exam, an exam
    // date 90 days out and a finish date 30 study days out.
    var pace by remember { mutableStateOf(Pace.standard) }
    var hasExam by remember { mutableStateOf(false) }
    var examDate by remember { mutableStateOf(LocalDate.now().plusDays(90)) }
    // finish(30) is the current study day plus 29 days; before 04:00 the study day is still the
    // previous calendar date.
    var finishDate by remember { mutableStateOf(SettingsView.finish(30)) }
    var cram by remember { mutableStateOf<CramOutlook?>(null) }
    // Held as a state object as well as delegated, so clearCache can update the row from outside
    // the composable.
    val cacheState = remember { mutableLongStateOf(0L) }
    var cacheBytes by cacheState
    var confirmation by remember { mutableStateOf<Confirmation?>(null) }
    var dateChoice by remember { mutableStateOf<DateChoice?>(null) }
    val resetAnchor = rememberAnchor()
    val finishAnchor = rememberAnchor()
    val examAnchor = rememberAnchor()

    // Runs once each time the screen enters composition. Exam and finish dates are replaced only
    // when a stored value exists, and hasExam is only ever set to true here.
    LaunchedEffect(Unit) {
        val loaded = withContext(Dispatchers.IO) { loadSettings(services) }
        pace = loaded.pace
        if (loaded.exam != null) {
            hasExam = true
            examDate = loaded.exam
        }
        if (loaded.finish != null) finishDate = loaded.finish
        cram = loaded.cram
        cacheBytes = loaded.cacheBytes
    }

    ListPage(
        title = "设置",
        overlay = {
            ConfirmationDialog(confirmation) { confirmation = null }
            CalendarPopover(dateChoice) { dateChoice = null }
        },
    ) {
        // Records a setting; failures are ignored, the app is told about the change either way.
        suspend fun save(key: String, value: JSONValue) {
            withContext(Dispatchers.IO) {
                // Store failures are swallowed, and app.dataChanged still runs after the IO block,
                // whether or not the record succeeded.
                runCatching { services.store.record(LearningEvent.Setting(key, value), Instant.now()) }
            }
            app.dataChanged()
        }
        suspend fun refreshCram() {
            cram = withContext(Dispatchers.IO) {
                // A failed computation yields null, which drops the cram footer because it is
                // built with outlook?.let.
                runCatching { services.study.cramOutlook(Instant.now()) }.getOrNull()
            }
        }
        fun choosePace(value: Pace) {
            // Tapping the current pace records nothing.
            if (value == pace) return
            // The state changes before the launch, so the row shows as chosen at once while the
            // writes wait for the mutex.
            pace = value
            AppWork.launch {
                writes.withLock {
                    // Cram mode needs a finish date; one that is too close is moved out to 30 days.
                    if (value == Pace.cram) {
                        // finish(2) is the study day after the current one; a finish date on or
                        // before it becomes finish(30). finish_date is recorded before pace, so
                        // the stored finish date is already in place when cram is recorded.
                        if (finishDate <= SettingsView.finish(2)) finishDate = SettingsView.finish(30)
                        save("finish_date", JSONValue.String(SettingsView.dayText(finishDate)))
                    }
                    // The pace is stored as its numeric rawValue.
                    save("pace", JSONValue.Number(value.rawValue.toDouble()))
                    refreshCram()
                }
            }
        }
        fun chooseFinish(date: LocalDate) {
            if (date == finishDate) return
            finishDate = date
            // Outside cram mode the chosen date stays only in local state and is not recorded.
            if (pace == Pace.cram) {
               AppWork.launch {
                    writes.withLock {
                        save("finish_date", JSONValue.String(SettingsView.dayText(date)))
                        refreshCram()
                    }
                }
            }
        }
        fun saveExam() = AppWork.launch {
            writes.withLock {
                // Turning the exam off records JSON null instead of a date; the outlook is
                // recomputed after every exam change.
                save("exam_date", if (hasExam) JSONValue.String(SettingsView.dayText(examDate)) else JSONValue.Null)
                refreshCram()
            }
        }

        ListSection(first = true) {
            NavRow(
                "进度",
                symbol = "chart.bar.fill",
                tint = palette.memory,
                dividerLeading = Separator.tile,
            ) { navigator.pushOnce(ProgressRoute) }
            NavRow("账号", "person.crop.circle.fill", palette.system.blue, accountLine(app)) {
                navigator.pushOnce(AccountRoute)
            }
        }

        ListSection(
            "每天学多少",
            "前三档选的是每天大约花的时间。新词数是上限：复习多的日子，新词会自动少一些。高压备考不看时间：全部词汇，认和拼写都练，按你定的日期学完。",
        ) {
            // The last pace row gets no separator.
            Pace.entries.forEachIndexed { index, option ->
                ChoiceRow(
                    SettingsView.name(option),
                    systemImage = SettingsView.symbol(option),
                    color = SettingsView.tint(option, palette.system),
                    detail = SettingsView.detail(option),
                    chosen = option == pace,
                    separator = if (index < Pace.entries.lastIndex) Separator.tile else null,
                ) { choosePace(option) }
            }
        }

        // Finish date settings, shown only in cram mode.
        if (pace == Pace.cram) {
            // Reads the state once, so the footer is built from a single snapshot.
            val outlook = cram
            ListSection(
                "高压备考",
                footer = outlook?.let { SettingsView.describe(it) },
            ) {
                // Quick picks for the finish date.
                ListRow(indent = listMargin() + 16.dp) {
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(Space.s),
                        verticalAlignment = Alignment.Top,
                    ) {
                          // A chip is highlighted only when finishDate equals finish(days)
                          // exactly, so a date picked from the calendar that differs highlights
                          // none of them.
                          listOf(30, 60, 90).forEach { days ->
                              val on = finishDate == SettingsView.finish(days)
                            DaysChip(days = days, chosen = on) {
                                   chooseFinish(SettingsView.finish(days))
                            }
                        }
                    }
                }
                ListRow {
                    TileTitle(
                        "学完日期",
                        symbol = "flag.checkered",
                        tint = palette.system.red,
                        modifier = Modifier.weight(1f),
                    )
                    // The earliest finish date offered is tomorrow's calendar date, not one based
                    // on the study day.
                    val earliest = LocalDate.now().plusDays(1)
                    DateCapsule(finishDate, earliest, finishAnchor) {
                        dateChoice = DateChoice(finishDate, earliest, finishAnchor) { chooseFinish(it) }
                    }
                }
            }
        }

        ListSection("考试") {
            ToggleRow(
                "我有考试日期",
                "calendar",
                palette.system.red,
                hasExam,
                if (hasExam) Separator.text else null,
            ) { enabled ->
                hasExam = enabled
                saveExam()
            }
            if (hasExam) {
                ListRow {
                    Txt("日期", IosTextStyle.body, palette.label, modifier = Modifier.weight(1f))
                    // The exam date may be as early as today.
                    val today = LocalDate.now()
                    DateCapsule(examDate, today, examAnchor) {
                        // Picking the date that is already set records nothing.
                        dateChoice = DateChoice(examDate, today, examAnchor) { date ->
                            if (date != examDate) {
                                examDate = date
                                saveExam()
                            }
                        }
                    }
                }
            }
        }

        ListSection(
            footer = "不用打字：在心里拼出来，看答案后自己判断全对，或点错在哪（阴阳性、拼写、重音……）。学习时右上角也能切换。",
        ) {
            ToggleRow(
                title = "拼写题默拼",
                symbol = "brain.head.profile",
                tint = palette.system.indigo,
                isOn = mentalSpelling,
            ) { enabled ->
                mentalSpelling = enabled
                // Written straight to session settings, bypassing the event store and the writes
                // mutex.
                session.mentalSpelling = enabled
            }
        }

        ListSection("声音") {
            ToggleRow(title = "自动播放发音", symbol = "speaker.wave.2.fill", tint = palette.system.orange, isOn = autoplay) { value ->
                autoplay = value
                // apply() saves in the background and the state is already updated, so the switch
                // does not wait for the write.
                preferences.edit().putBoolean("autoplay", value).apply()
            }
        }

        ListSection(footer = "图片和发音在用到时下载，之后不联网也能用。清除后会在需要时重新下载。") {
            // Shows 0 KB until the initial load replaces cacheBytes.
            ValueRow("已下载的图片和发音", "internaldrive.fill", palette.system.gray, SettingsView.fileSize(cacheBytes), Separator.text)
            ButtonRow("清除已下载的内容") {
                AppWork.launch {
                    // clearCache measures again afterwards, so the row shows whatever remains.
                    clearCache(services, cacheState)
                }
            }
        }

        ListSection(footer = "所有词回到没学过的状态。笔记和设置保留。") {
            ButtonRow("重置学习进度", destructive = true, modifier = Modifier.anchor(resetAnchor)) {
                confirmation = Confirmation(
                    "重置学习进度？",
                    "所有词回到没学过的状态，不能撤销。",
                    listOf(DialogAction("重置", destructive = true) {
                        // The reset runs only from the dialog's destructive action, never straight
                        // from the button.
                        AppWork.launch { resetLearning(app, services) }
                    }),
                    resetAnchor,
                )
            }
        }

        // Crash reporting is opt-in.
        ListSection(
            footer = "微墨闪退后，下次打开时把出错的位置（类名、方法名、行号、线程名）、出错的时间和 App 开了多久、App 和安卓的版本、手机品牌和型号发给我们，不含学习记录、账号和你输入的内容。",
        ) {
            ToggleRow(
                title = "崩溃时发送报告",
                symbol = "exclamationmark.triangle",
                tint = palette.system.gray,
                isOn = crashReports,
            ) { enabled ->
                crashReports = enabled
                // The switch flips at once; the new setting is applied afterwards in a launched
                // coroutine.
                AppWork.launch { setCrashReportingEnabled(context, enabled) }
            }
        }

        ListSection("关于") {
            ValueRow(
                "词库版本",
                symbol = "books.vertical.fill",
                color = palette.system.indigo,
                value = services.content.contentVersion,
                size = Separator.tile,
            )
            OutboundRow(
                url = Website.privacy,
                separator = Separator.tile,
            ) { TileTitle("隐私政策", symbol = "hand.raised.fill", tint = palette.system.blue) }
            OutboundRow(
                url = Website.support,
                separator = Separator.tile,
            ) { TileTitle("帮助与支持", symbol = "questionmark.bubble.fill", tint = palette.system.green) }
            NavRow(
                "致谢与许可",
                symbol = "doc.text.fill",
                tint = palette.system.gray,
            ) { navigator.pushOnce(LicensesRoute) }
        }
    }
}

@Composable
private fun DaysChip(days: Int, chosen: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // indication = null removes the pressed visual. Padding comes after background and clickable,
    // so the pill and the tap area both include it. The selected semantic reports the chosen chip
    // to accessibility services.
    Box(
        modifier = Modifier
            .background(if (chosen) palette.accentFill else palette.accent.copy(alpha = 0.12f), CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { selected = chosen }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Txt(
            "$days 天",
            IosTextStyle.subheadline,
            if (chosen) Color.White else palette.accent,
            FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Feeds the current account status and unsynced count into the label helper for the account row.
 */
private fun accountLine(app: AppModel): String? = SettingsView.accountLine(app.accountStatus, app.syncInfo.unsynced)
