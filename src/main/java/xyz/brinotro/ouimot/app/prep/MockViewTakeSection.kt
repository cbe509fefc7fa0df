/*
 * Calls start for a run's section at the current instant; thrown exceptions reach the caller.
 */
package xyz.brinotro.ouimot.app.prep

import java.time.Instant
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.MockRun

internal suspend fun mockViewTakeSection(
  services: AppModel.Services,
  run: MockRun,
  section: ExamSection,
) {
  services.exam.start(run, section, Instant.now())
}
