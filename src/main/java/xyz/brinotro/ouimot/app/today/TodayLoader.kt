package xyz.brinotro.ouimot.app.today

import java.time.Instant
import java.util.TimeZone
import kotlin.math.roundToInt

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.store.UserStore
import xyz.brinotro.ouimot.study.TodayOverview

/**
 * 오늘의 개요와 오늘 한 것을 읽는다. 개요를 읽지 못하면 null이고, 한 것은 학습 날짜의
 * 통계로 채우며 통계가 없으면 0으로 둔다.
 */
internal suspend fun loadToday(services: AppModel.Services): Pair<TodayOverview?, DoneToday> {
    val now = Instant.now()
    // A failed overview read becomes null instead of aborting; stats still load.
    val overview = runCatching { services.study.overview(now) }.getOrNull()
    val day = services.rules.learningDay(now.toEpochMilli(), TimeZone.getDefault())
    val stats: UserStore.DayStats? = runCatching { services.store.stats(day, day).firstOrNull() }.getOrNull()
    // Study time rounds to whole minutes: 90_000 ms gives 2 (1.5 rounds up), 29_999 ms gives 0.
    val done = stats?.let { DoneToday(it.reviews, it.newWords, (it.studyMs / 60_000.0).roundToInt()) } ?: DoneToday()
    return overview to done
}
