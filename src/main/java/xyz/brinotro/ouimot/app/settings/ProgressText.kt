package xyz.brinotro.ouimot.app.settings

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Pure decisions behind the progress breakdown, kept separate so they can be tested. */
internal object ProgressText {
    /** Due counts for today and the six days after it. */
    fun forecast(
        counts: Map<Int, Int>,
        today: Int,
    ): List<ForecastDay> {
        // Anything due on or before today counts towards today.
        val overdue = counts.filterKeys { it <= today }.values.sum()

        return (0 until 7).map { offset ->
            val day = today + offset

            // Offset 0 shows the overdue sum: counts {8:2, 10:3} with today = 10 give 5. Later
            // days with no entry show 0.
            ForecastDay(day, if (offset == 0) overdue else counts[day] ?: 0)
        }
    }

    /** The calendar date a learning day falls on, counted from today's learning date. */
    fun date(
        day: Int,
        today: Int,
        now: Instant,
        zone: ZoneId,
    ): LocalDate = SettingsView.learningDate(now, zone).plusDays((day - today).toLong())

    /** Today and tomorrow by name, every other day by its weekday. */
    fun label(
        day: Int,
        today: Int,
        date: LocalDate,
    ): String = when (day - today) {
        // Only offsets 0 and 1 get fixed names; every other offset, negative included, uses the
        // weekday.
        0 -> "今天"
        1 -> "明天"
        else -> ChineseDates.weekday(date)
    }

    /** The Monday four weeks before this week's Monday. */
    fun firstShownDay(
        today: Int,
        todayDate: LocalDate,
    ): Int = today - (todayDate.dayOfWeek.value - 1) - ((weeks - 1) * 7)

    /** Weeks of history the breakdown covers. */
    const val weeks = 5
}
