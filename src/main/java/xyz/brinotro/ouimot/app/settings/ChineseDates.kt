/*
 * Builds Chinese date and clock-time text straight from numeric fields, with no locale lookup.
 */
package xyz.brinotro.ouimot.app.settings

import java.time.LocalDate

object ChineseDates {
    fun date(date: LocalDate): String = "${date.year}年${date.monthValue}月${date.dayOfMonth}日"

    fun month(date: LocalDate): String = "${date.year}年${date.monthValue}月"

    fun shortMonth(date: LocalDate): String = "${date.monthValue}月"

    /**
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes this list.
     */
    fun weekday(date: LocalDate): String =
        listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[date.dayOfWeek.value - 1]

    fun time(hour: Int, minute: Int, h24: Boolean): String = if (h24) {
        "%d:%02d".format(hour, minute)
    } else {
        // In 12-hour mode, hour 0 gives 上午12:00 and hour 13 gives 下午1.
        val h = hour % 12
        (if (hour < 12) "上午" else "下午") + "%d:%02d".format(if (h == 0) 12 else h, minute)
    }
}
