package xyz.brinotro.ouimot.core

/** 하루 운영의 관측값 — 스냅샷 계산 입력 */
data class DayLoad(
    val introducedToday: Int = 0,
    val dueNow: Int = 0,
    val answeredToday: Int = 0,
    val recentReviews: List<Int> = emptyList(),   // 최근 일별 복습총계 (밀림 판정 기준선)
    val secondsPerReview: Double = 8.0,           // 복습 1건 평균 초
    val daysUntilExam: Int? = null,
    val answeredOnNewWordsToday: Int = 0,         // new word 경로 답변 수 (밀림 판정에서 제외)
    val wordsLeft: Int = 0,                       // 미도입 단어 — cramTarget 산정용
    val daysLeft: Int = 1                         // 남은 일수 — cramTarget 산정용
)
