package xyz.brinotro.ouimot.app.prep

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.ui.LocalApp
import xyz.brinotro.ouimot.app.ui.LocalNavigator
import xyz.brinotro.ouimot.app.ui.LocalPalette
import xyz.brinotro.ouimot.content.ExamMission
import xyz.brinotro.ouimot.content.ExamTheme

@Composable
fun ScenariosView() {
    val app = LocalApp.current
    // Without services, nothing is composed.
    val services = app.services ?: return
    val navigator = LocalNavigator.current
    val palette = LocalPalette.current

    var themes by remember { mutableStateOf<List<ExamTheme>>(emptyList()) }
    val missionsState = remember { mutableStateOf<List<ExamMission>>(emptyList()) }
    var missions by missionsState
    val doneState = remember { mutableStateOf<Map<String, Pair<Int, Int>>>(emptyMap()) }
    var done by doneState

    // Reload whenever the exam records revision changes.
    val revision = ExamRecordsRevision.value

    // Keyed on the revision, so a bump cancels any load still running and starts a fresh one.
    LaunchedEffect(revision) {
        // Reads run on ExamIO. The state writes below happen back in the effect's coroutine.
        val (loadedThemes, loadedMissions, wrongCounts) = withContext(ExamIO) { loadScenarioData(services) }
/* Kept out of the build: the first version, written against another app's services.
        val (loadedThemes, loadedMissions, wrongCounts) = withContext(examIO) {
            val content = services.content
            val assignments = services.repositories.assignments
            val exams = services.repositories.exams

            Triple(
                content.examThemes(),
                content.examMissions(),
                HashMap(
                    assignments.all().associate { assignment ->
                        val missionId = assignment.missionId
                        // Keyed by mission id. If several assignments share a mission, associate
                        // keeps the last one's wrong count.
                        missionId to exams.wrongCount(assignment.id)
                    }
                ),
            )
        }
*/
        themes = loadedThemes
        missions = loadedMissions
        done = wrongCounts
    }

    ListPage("情境任务", true, true) {
        // Theme ids must be unique, because lazy list keys cannot repeat.
        val row = ThemeItemContent(themes, missionsState, navigator, palette, doneState)
        items(themes.size, key = { themes[it].id }) { row(this, it) }
/* Kept out of the build: the first version, written against another app's services.
        items(themes, key = { it.id }) { theme ->
            ScenarioRow(
                theme = theme,
                missions = missions,
                navigator = navigator,
                palette = palette,
                done = done,
            )
        }
*/
    }
}
