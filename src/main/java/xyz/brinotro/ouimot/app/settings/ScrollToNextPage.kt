/*
 * Animates the pager forward one page from currentPage using the app's spring motion.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.foundation.pager.PagerState

import xyz.brinotro.ouimot.app.ui.Style

internal suspend fun scrollToNextPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1, animationSpec = Style.Motion.spring(0.45, 0.0))
}
