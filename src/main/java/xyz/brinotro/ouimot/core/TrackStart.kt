package xyz.brinotro.ouimot.core

/** 시작할 트랙 정보: 단어, 트랙, 배치(placement) 여부. */
data class TrackStart(val word: PlanWord, val track: Track, val placement: Boolean = false)
