/*
 * Pairs a day number with a count for that day.
 */
package xyz.brinotro.ouimot.app.settings

data class ForecastDay(val day: Int, val count: Int)
