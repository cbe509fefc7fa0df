/*
 * Fixed text metrics in sp, with each line height larger than its size. headline and body share
 * 17/22 and differ only in headline's semibold weight; every other style uses normal weight.
 */
package xyz.brinotro.ouimot.app.ui

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The eleven iOS text styles, each as size, line height and weight.
 */
enum class IosTextStyle(
    val size: TextUnit,
    val lineHeight: TextUnit,
    val weight: FontWeight = FontWeight.Normal,
) {
    largeTitle(34.sp, 41.sp),
    title(28.sp, 34.sp),
    title2(22.sp, 28.sp),
    title3(20.sp, 25.sp),
    headline(17.sp, 22.sp, FontWeight.SemiBold),
    body(17.sp, 22.sp),
    callout(16.sp, 21.sp),
    subheadline(15.sp, 20.sp),
    footnote(13.sp, 18.sp),
    caption(12.sp, 16.sp),
    caption2(11.sp, 13.sp),
}
