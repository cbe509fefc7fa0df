package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.content.Word

/** Everything the breakdown shows, loaded in one shot. */
internal data class ProgressData(
    val today: Int,
    val remembered: Int,
    val studied: Int,
    val forecast: List<ForecastDay>,
    val daysThisWeek: Int,
    val activity: Map<Int, Int>,
    val weak: List<Word>,
)
