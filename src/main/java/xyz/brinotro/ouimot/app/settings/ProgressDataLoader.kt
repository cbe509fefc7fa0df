package xyz.brinotro.ouimot.app.settings

import java.time.Instant
import java.util.TimeZone

import xyz.brinotro.ouimot.app.AppModel

/**
 * Gathers every figure the breakdown shows. Any failure while reading
 * yields null instead of partial data.
 */
internal fun loadProgressData(services: AppModel.Services): ProgressData? = runCatching {
    val me = Instant.now()
    val today = services.rules.learningDay(me.toEpochMilli(), TimeZone.getDefault())

    // One query covers every day up to the end of the forecast week.
    val counts = services.store.dueCounts(1, today + 6)
    // History reaches ProgressText.weeks * 7 days back: with weeks = 5 and today = 100, it covers
    // days 65 to 100.
    val stats = services.store.stats(today - (ProgressText.weeks * 7), today)
    val weakIds = services.store.wordIdsNeedingPractice()

    // Only the first 100 weak ids are looked up, and daysThisWeek counts only days with reviews in
    // the last seven.
    ProgressData(
        today = today,
        remembered = services.study.rememberedWords(today),
        studied = services.store.studiedWordCount(),
        forecast = ProgressText.forecast(counts, today),
        daysThisWeek = stats.count { it.day >= today - 6 && it.reviews > 0 },
        activity = stats.filter { it.reviews + it.newWords > 0 }
            .associate { it.day to it.reviews + it.newWords },
        weak = services.content.words(weakIds.take(100)),
    )
}.getOrNull()
