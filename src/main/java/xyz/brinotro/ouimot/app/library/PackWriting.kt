package xyz.brinotro.ouimot.app.library

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import xyz.brinotro.ouimot.app.AppModel

/** Carries out one toggle under the mutex, and lowers the pending count whether or not it succeeded. */
internal suspend fun setWritingLocked(writing: Mutex, app: AppModel, slug: String, on: Boolean, unwritten: MutableIntState) {
    try {
        // The mutex keeps concurrent toggles from interleaving their writes.
        writing.withLock { setWriting(app, slug, on, pack = true) }
    } finally {
        unwritten.intValue -= 1
    }
}
