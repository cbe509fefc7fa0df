package xyz.brinotro.ouimot.app.feed

import kotlinx.coroutines.flow.FlowCollector

/** Reports the page in view to the model, `end` for the page past the last post. */
internal class FeedPageCollector(val model: FeedModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Out-of-range indexes give null. Page `queue.size` reports "end" only once exhausted,
        // otherwise nothing.
        val id = model.queue.getOrNull(value)?.id
            ?: if (value == model.queue.size && model.exhausted) "end" else null
        id?.let { model.show(it) }
    }

}
