package xyz.brinotro.ouimot.core

/** 단어·트랙별 카드 상태 한 건 */
data class DueCard(val word: PlanWord, val track: Track, val card: CardState)
