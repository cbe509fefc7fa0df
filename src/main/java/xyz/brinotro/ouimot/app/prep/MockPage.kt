package xyz.brinotro.ouimot.app.prep

import java.time.Instant
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.examMocks
import xyz.brinotro.ouimot.study.MockResult
import xyz.brinotro.ouimot.study.MockRun

/** The mock page as data — definition, run history, the one resumable run. */
class MockPage(
    val mock: ExamMock?,
    val current: MockRun?,
    val past: List<MockRun>,
    /** Results by run id; runs whose result could not be read are absent. */
    val results: Map<String, MockResult>,
) {
    companion object {
        fun load(services: AppModel.Services, mockId: String, now: Instant): MockPage {
            val exam = services.exam
            // A failed content read leaves the definition null instead of failing the page.
            val definition = runCatching { services.content.examMocks().firstOrNull { it.id == mockId } }.getOrNull()
            // If runs cannot be read, the page shows an empty history.
            var runs = runCatching { exam.mockRuns(mockId) }.getOrDefault(listOf())
            // Refresh the open run against the clock before the page reads it.
            runs.firstOrNull { !it.isFinished }?.copy()?.let { live ->
                runCatching { exam.refresh(live, now) }
                runs = runs.map { if (it.id == live.id) live else it }
            }
            // Read after the refresh, so a run the refresh finishes goes to past rather than
            // current.
            val current = runs.firstOrNull { !it.isFinished }
            val past = runs.filter { it.isFinished }
            // A result that fails to read drops only that run's entry.
            val results = runs.mapNotNull { run ->
                runCatching { exam.result(run) }.getOrNull()?.let { run.id to it }
            }.toMap()
            return MockPage(definition, current, past, results)
        }
    }
}
