package xyz.brinotro.ouimot.study

/**
 * 시험 직전 학습 전망.
 *  - [perDay]: 하루에 출제해야 할 몫.
 *  - [cutShortByExam]: 시험 때문에 기간이 잘렸는지.
 *  - [peakMinutes]: 하루 최대 학습 시간(분).  [reachable]: 도달 가능한지.
 */
data class CramOutlook(
    val wordsLeft: Int,
    val daysLeft: Int,
    val perDay: Int,
    val reachable: Boolean,
    val cutShortByExam: Boolean,
    val peakMinutes: Int,
)
