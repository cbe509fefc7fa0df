/*
 * Calls finishAll with the run and current instant; any exception becomes a failed Result.
 */
package xyz.brinotro.ouimot.app.prep

import java.time.Instant
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.study.MockRun

internal suspend fun mockViewFinishAll(services: AppModel.Services, run: MockRun): Result<Unit> =
  runCatching {
    services.exam.finishAll(run, Instant.now())
  }
