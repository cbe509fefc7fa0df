/*
 * Route for one section's page; as a data class, routes with equal sections compare equal.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.app.ui.Route
import xyz.brinotro.ouimot.content.ExamSection

/** 一个题型模块的页面。 */
internal data class SkillRoute(val section: ExamSection) : Route {
    @Composable
    override fun Content() {
        SkillView(section)
    }
}
