package xyz.brinotro.ouimot.app.today

/** 오늘 실제로 한 것. */
internal data class DoneToday(val answers: Int = 0, val newWords: Int = 0, val minutes: Int = 0)
