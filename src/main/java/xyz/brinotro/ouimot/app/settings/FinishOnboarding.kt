/*
 * Ends onboarding: the store writes run on the IO dispatcher, and only after that block finishes
 * do dataChanged and then done run.
 */
package xyz.brinotro.ouimot.app.settings

import androidx.compose.runtime.MutableState

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.Pace

/** 在 IO 线程记下所选节奏（突击档另记 30 天后的完成日期），再刷新数据并结束引导；写入失败不拦住引导。 */
internal suspend fun finishOnboarding(
    app: AppModel, done: () -> Unit, services: AppModel.Services, paceState: MutableState<Pace>
) {
    withContext(Dispatchers.IO) {
        // Both events share one timestamp; if the finish_date write throws, the pace write is
        // skipped too.
        runCatching {
            val now = Instant.now()
            if (paceState.value == Pace.cram) {
                val finish = SettingsView.dayText(SettingsView.finish(30))
                services.store.record(LearningEvent.Setting("finish_date", JSONValue.String(finish)), now)
            }
            services.store.record(
                LearningEvent.Setting("pace", JSONValue.Number(paceState.value.rawValue.toDouble())), now
            )
        }
    }
    // Execution is back on the caller's dispatcher here, so these callbacks never run on an IO
    // thread.
    app.dataChanged()
    done()
}
