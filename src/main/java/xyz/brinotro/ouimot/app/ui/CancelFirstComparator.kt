package xyz.brinotro.ouimot.app.ui

import kotlin.comparisons.compareValues

/** 버튼의 순서: 취소 버튼이 앞, 나머지는 그 뒤. */
class CancelFirstComparator : Comparator<DialogAction> {
    /**
     * false sorts before true, so negating puts cancel first; others compare equal.
     */
    override fun compare(a: DialogAction, b: DialogAction): Int = compareValues(!a.cancel, !b.cancel)
}
