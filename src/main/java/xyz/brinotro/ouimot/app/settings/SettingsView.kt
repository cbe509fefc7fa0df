package xyz.brinotro.ouimot.app.settings

import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.SystemColors
import xyz.brinotro.ouimot.core.Pace
import xyz.brinotro.ouimot.study.CramOutlook

/** Pure, view-independent logic for Settings. */
object SettingsView {

    // Settings — shared words
    // ────────── Word pace ──────────

    fun name(pace: Pace): String = when (pace) {
        Pace.light -> "轻松"
        Pace.standard -> "标准"
        Pace.intense -> "冲刺"
        Pace.cram -> "高压备考"
    }

    fun detail(pace: Pace): String = when (pace) {
        Pace.light -> "约 10 分钟，最多 5 个新词"
        Pace.standard -> "约 20 分钟，最多 10 个新词"
        Pace.intense -> "约 40 分钟，最多 20 个新词"
        Pace.cram -> "全部词汇，按日期学完"
    }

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
        AppModel.AccountStatus.SignedOut -> "未登录"
        AppModel.AccountStatus.MustSignInAgain -> "需要重新登录"
        // A signed-in account with pending changes shows the count in place of 已登录.
        AppModel.AccountStatus.SignedIn -> if (unsynced > 0) "$unsynced 条待同步" else "已登录"
    }

    // ────────── Cram outlook ──────────

    private val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)

    fun describe(cram: CramOutlook): String {
        // Checked before daysLeft, so once every word is learned the exam-week message never
        // shows.
        if (cram.wordsLeft <= 0) return "所有的词都已经学过一遍，剩下的是复习。"
        if (cram.daysLeft <= 0) return "考试就在一周之内：不再加新词，专心复习。还有 ${cram.wordsLeft} 个词没学到。"
        var text = "还有 ${cram.wordsLeft} 个词没学，${cram.daysLeft} 天学完：每天 ${cram.perDay} 个新词，" + "每个词都要认得、也要拼得出。"
        // From 90 minutes on, the time is shown as hours to one decimal: 150 becomes 2.5 小时.
        val time = if (cram.peakMinutes >= 90) "${"%.1f".format(Locale.ROOT, cram.peakMinutes / 60.0)} 小时" else "${cram.peakMinutes} 分钟"
        text += "\n越往后复习越多。按模拟估算，最重的时候每天大约 $time。把日期往后放，每天就轻一些。"
        // Extra notes are appended as separate lines after the pace estimate.
        if (!cram.reachable) text += "\n这个日期太近：每天最多 400 个新词，到那天学不完。"
        if (cram.cutShortByExam) text += "\n考试前 7 天不加新词，所以按考前一周学完来算。"
        return text
    }

    // ────────── Dates ──────────

    fun dayText(date: LocalDate): String = date.format(dayFormat)

    /**
     * Text not in yyyy-MM-dd form yields null instead of throwing.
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
        // Zero reads as 0 KB; 1–999 bytes, and any negative value, stay in bytes.
        if (bytes < 1_000) return if (bytes == 0L) "0 KB" else "$bytes 字节"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1_000.0
        var unit = 0
        // Uses 999.5, not 1000, so a value that would round to 1000 moves up a unit: 999,600 bytes
        // gives 1 MB, not 1000 KB.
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
        // Trims only after a decimal point, so whole numbers like 100 KB keep their zeros, while
        // 1.50 GB becomes 1.5 GB.
        val trimmed = if ('.' in text) text.trimEnd('0').trimEnd('.') else text
        return "$trimmed ${units[unit]}"
    }
}
