/*
 * Gets a MockRun from startMockRun at the current instant; unlike mockViewFinishAll, exceptions
 * are not caught.
 */
package xyz.brinotro.ouimot.app.prep

import java.time.Instant
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.study.MockRun

internal suspend fun mockViewStart(services: AppModel.Services, mock: ExamMock): MockRun =
  services.exam.startMockRun(mock, Instant.now())
