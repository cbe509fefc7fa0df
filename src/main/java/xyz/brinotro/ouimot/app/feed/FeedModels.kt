/*
 * Keeps at most one feed model, keyed by a services instance (compared by identity) and an epoch.
 * prepare loads it asynchronously on the main scope and publishes it through Compose state only if
 * the key is unchanged; otherwise it closes the result. discard cancels any load and closes the
 * model.
 */
package xyz.brinotro.ouimot.app.feed

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import xyz.brinotro.ouimot.app.AppModel

/** 依 services 與 epoch 持有唯一一份 feed 模型。 */
object FeedModels {
    private val modelState = mutableStateOf<FeedModel?>(null)
    var model: FeedModel?
        get() = modelState.value
        private set(value) {
            modelState.value = value
        }
    private var loading: Job? = null
    private val scope = MainScope()
    private var services: AppModel.Services? = null
    private var epoch = 0

    fun current(
        services: AppModel.Services,
        epoch: Int,
    ): FeedModel? = model.takeIf { this.services === services && this.epoch == epoch }

    /** 非同步載入此 feed 實例，完成後於主執行緒發佈；services 或 epoch 已變則關閉它。 */
    fun prepare(
        services: AppModel.Services,
        epoch: Int,
        context: Context,
    ) {
        // With the same key, an existing model or an active load makes this a no-op; otherwise the
        // old state is torn down and the key replaced before a new load starts.
        if (this.services === services && this.epoch == epoch && (model != null || loading?.isActive == true)) return
        discard()
        this.services = services
        this.epoch = epoch
        loading =
            scope.launch {
                val next = FeedModel.load(services, context)
                if (FeedModels.services === services && FeedModels.epoch == epoch) model = next else next.close()
            }
    }

    fun discard() {
        loading?.cancel()
        loading = null
        model?.close()
        model = null
    }
}
