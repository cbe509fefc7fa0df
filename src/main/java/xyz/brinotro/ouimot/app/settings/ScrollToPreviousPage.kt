/*
 * Mirrors the next-page helper, but without a custom animationSpec.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.pager.PagerState

/** 以默认动画翻到上一页。 */
internal suspend fun scrollToPreviousPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage - 1)
}
