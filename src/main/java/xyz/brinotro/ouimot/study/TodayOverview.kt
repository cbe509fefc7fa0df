/*
 * Today's summary: due counts due, unfinished and starting cards, and daysUntilExam is null once
 * the exam date has passed.
 */
package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.core.NewWordAllowance

data class TodayOverview(
    val due: Int,
    val newWords: Int,
    val newWordLimit: NewWordAllowance.Limit?,
    val estimatedMinutes: Int,
    val startedToday: Boolean,
    val rememberedWords: Int,
    val daysUntilExam: Int?,
    val cram: CramOutlook?,
)
