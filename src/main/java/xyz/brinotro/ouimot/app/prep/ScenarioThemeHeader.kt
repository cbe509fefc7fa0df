package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable

import xyz.brinotro.ouimot.content.ExamTheme

/** A theme group's heading inside the scenario list. */
@Composable
internal fun ScenarioThemeHeader(theme: ExamTheme) { SectionHeader(theme.titleZh) }
