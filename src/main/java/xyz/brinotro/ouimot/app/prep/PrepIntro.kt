/*
 * Builds two layout pieces for the practice screens: a group that puts a section heading above its
 * content, and an intro card with a heading and a short description.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import xyz.brinotro.ouimot.app.ui.Card
import xyz.brinotro.ouimot.app.ui.IosTextStyle
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.app.ui.Space
import xyz.brinotro.ouimot.app.ui.Txt
import xyz.brinotro.ouimot.app.ui.SectionTitle

/**
 * The heading and content share one column, so Space.xs separates the heading from the content and
 * also each element the content emits directly.
 */
@Composable internal fun Group(title: String, content: @Composable () -> Unit) { Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) { SectionTitle(title); content() } }
@Composable internal fun Intro() {
    // The palette is read once from the composition local; label colors the heading and secondary
    // colors the description.
    val p = LocalPalette.current
    Card(padding = Space.hero) {
        Txt("TCF Canada 练习", IosTextStyle.title3, p.label, weight = FontWeight.SemiBold)
        Spacer(Modifier.size(Space.xxs))
        Txt("按情境练，按技能练，再用模拟考计时测一遍。题目都是为练习独立编写的，不是官方考题。", IosTextStyle.footnote, p.secondary)
    }
}
