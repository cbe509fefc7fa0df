/*
 * Formats instants and dates as Chinese-style strings: dateTime joins the date in the given zone
 * with time's clock string, and day adds a weekday label.
 */
package xyz.brinotro.ouimot.app.prep

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

object ChineseDates {

    fun dateTime(
        at: Instant,
        h24: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val t = ZonedDateTime.ofInstant(at, zone)
        // Month and day are not zero-padded, so 5 March 2024 at 14:07 on the 24-hour clock gives
        // 2024年3月5日 14:07.
        return "${t.year}年${t.month.value}月${t.dayOfMonth}日 ${time(at, h24, zone)}"
    }

    // h24 picks the 24-hour clock; otherwise the hour is 1 to 12 after 上午 or 下午.
    fun time(
        at: Instant,
        h24: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val t = ZonedDateTime.ofInstant(at, zone)
        if (h24) return "%d:%02d".format(t.hour, t.minute)
        val h = t.hour % 12
        val part = if (t.hour < 12) "上午" else "下午"
        // Hour 0 shows as 上午12 and hour 12 as 下午12; 13:05 gives 下午1:05.
        return part + "%d:%02d".format(if (h == 0) 12 else h, t.minute)
    }

    /**
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the list
     * from 周一.
     */
    fun day(date: LocalDate): String =
        "${date.monthValue}月${date.dayOfMonth}日 " +
            listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[date.dayOfWeek.value - 1]
}
