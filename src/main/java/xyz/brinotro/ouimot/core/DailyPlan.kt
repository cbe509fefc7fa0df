package xyz.brinotro.ouimot.core

import xyz.brinotro.ouimot.core.NewWordAllowance.Limit

/**
 * 하루 운영 정책 순수부 — 읽기/쓰기 없는 순수 계산.
 */
object DailyPlan {
    /** 밀림 판정 기준선 하한: new word 1개당 복습 수 */
    const val backlogFloorPerNewWord: Int = 4
    const val cramCeiling: Int = 400
    const val cramTrackStartsPerDay: Int = 100

    const val secondsToPresent: Double = 12.0

    fun newWords(pace: Pace, load: DayLoad): NewWordAllowance {
        // A missing exam date counts as no exam. Only 0 to 6 days ahead blocks new words; a
        // negative count does not.
        if ((load.daysUntilExam ?: Int.MAX_VALUE) in 0..6) {
            return NewWordAllowance(0, Limit.examSoon)
        }
        var min = pace.newWordsPerDay ?: cramTarget(load.wordsLeft, load.introducedToday, load.daysLeft)
        if (min == 0) return NewWordAllowance(0, Limit.doneForToday)

        val recent = if (load.recentReviews.isEmpty()) 0.0
            else load.recentReviews.sum().toDouble() / load.recentReviews.size
        val typical = maxOf(recent, (min * backlogFloorPerNewWord).toDouble())

        // Answers given on new words are left out, so studying new words never counts toward the
        // backlog.
        val backlog = (load.dueNow + load.answeredToday - load.answeredOnNewWordsToday).toDouble()
        var reason: Limit? = null
        // With typical 40, a backlog above 100 pauses new words and one above 60 halves them.
        if (backlog > typical * 2.5) {
            min = 0; reason = Limit.paused
        } else if (backlog > typical * 1.5) {
            // Rounds up, so 5 becomes 3 and 1 stays 1.
            min = (min + 1) / 2; reason = Limit.halved
        }

        pace.minutesPerDay?.let { budget ->
            val spent = (load.answeredToday + load.dueNow) * load.secondsPerReview
                + load.introducedToday * secondsToPresent
            // Each new word costs one presentation plus two reviews. With a 20-minute budget, 600
            // s spent and 8 s per review: (1200 − 600) / 28 = 21.
            val room = (budget * 60.0 - spent) / (2 * load.secondsPerReview + secondsToPresent)
            val maxNew = load.introducedToday + maxOf(0, room.toInt())
            if (maxNew < min) {
                min = maxNew
                if (reason != Limit.paused) reason = Limit.timeBudget
            }
        }

        // The target covers the whole day, so words already introduced today are subtracted.
        val left = maxOf(0, min - load.introducedToday)
        return NewWordAllowance(left, if (left == 0 && reason == null) Limit.doneForToday else reason)
    }

    /**
     * 후보 중 제시할 new word 선택 — 오늘 제시된 것과 같은 topic+pos 금지.
     * topic 빈 word는 제약 없이 통과. recent = 파트너 대조에 쓰는 최근 단어 ID.
     */
    fun chooseNewWords(
        from: Iterable<PlanWord>, presentedToday: List<PlanWord>, count: Int, filling: Boolean = false,
        partners: Map<String, Set<String>> = emptyMap(), recent: Set<String> = emptySet()
    ): List<PlanWord> {
        if (count <= 0) return emptyList()
        val used = presentedToday.filter { it.topic.isNotEmpty() }.map { it.topic to it.pos }.toHashSet()
        val forbidden = HashSet<String>(recent).apply { presentedToday.forEach { add(it.id) } }
        val result = mutableListOf<PlanWord>()
        val spacedOut = mutableListOf<PlanWord>()   // 분리 규칙으로 보류된 후보 — filling 시 채움 전용
        for (w in from) {
            // 파트너가 이미 제시·채택된 단어는 보류
            if (!(partners[w.id].orEmpty().any { it in forbidden })) {
                // 같은 topic+pos 분산
                if (w.topic.isNotEmpty() && (w.topic to w.pos) in used) {
                    spacedOut += w
                } else {
                    if (w.topic.isNotEmpty()) used += w.topic to w.pos
                    forbidden.add(w.id)   // 채택분의 파트너도 이후 후보에서 보류
                    result += w
                    if (result.size == count) break
                }
            } else {
                spacedOut += w
            }
        }
        // filling이면 보류분으로 부족분을 규칙 검사 없이 채운다.
        if (filling && result.size < count) result.addAll(spacedOut.take(count - result.size))
        return result
    }

    /** 몰아보기 일일 목표: (남은 단어 + 오늘 도입분)을 남은 일수로 올림 나눔, cramCeiling 상한 */
    fun cramTarget(wordsLeft: Int, introducedToday: Int, daysLeft: Int): Int {
        val remainingTarget = wordsLeft + introducedToday
        // With 250 words left, 0 introduced and 3 days left, the target is 84. A daysLeft of 0 or
        // less counts as 1.
        return minOf(cramCeiling, (remainingTarget + maxOf(1, daysLeft) - 1) / maxOf(1, daysLeft)) // ceil
    }

    /** 몰아보기 하루 총 분: per일 × (1.5 + 0.024×days), days는 1..180 */
    fun cramPeakMinutes(perDay: Int, days: Int): Int {
        val d = minOf(maxOf(days, 1), 180)
        // With 100 per day over 30 days: 100 × 2.22 = 222.
        return swiftRounded(perDay * (1.5 + 0.024 * d)).toInt()
    }

    fun estimatedMinutes(due: Int, newWords: Int, secondsPerReview: Double = 8.0): Int {
        val seconds = due * secondsPerReview + newWords * (2 * secondsPerReview + secondsToPresent)
        // Any nonzero work shows as at least one minute.
        return if (seconds == 0.0) 0 else maxOf(1, swiftRounded(seconds / 60.0).toInt())
    }
}
