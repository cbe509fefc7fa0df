package xyz.brinotro.ouimot.core

/**
 * 세션 작전서 — 오늘 할 학습을 묶음 단위로 나눈다.
 */
data class SessionPlan(
    /** 오늘 처리할 복습 항목들. */
    val due: List<DueCard> = emptyList(),
    /** 지난 세션에서 끝내지 못한 새 단어. */
    val unfinished: List<PlanWord> = emptyList(),
    /** 재시작할 트랙들. */
    val starts: List<TrackStart> = emptyList(),
    /** 새로 소개할 단어들. */
    val newWords: List<PlanWord> = emptyList(),
    /** 대비쌍 집중 그룹들. */
    val groups: List<ContrastGroup> = emptyList(),
) {
    /**
     * groups is not checked, so a plan holding only contrast groups still counts as empty.
     */
    val isEmpty: Boolean get() = due.isEmpty() && unfinished.isEmpty() && starts.isEmpty() && newWords.isEmpty()
}
