package xyz.brinotro.ouimot.app.library

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import xyz.brinotro.ouimot.app.AppModel

/** Serialize writing-preference writes through the given mutex. */
internal suspend fun persistWriting(writing: Mutex, app: AppModel, id: String, on: Boolean) {
    // Writes run one at a time, in the order they acquired the lock.
    writing.withLock { setWriting(app, id, on) }
}
