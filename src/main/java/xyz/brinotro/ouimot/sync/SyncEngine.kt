package xyz.brinotro.ouimot.sync

import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.brinotro.ouimot.store.SyncOutcome
import xyz.brinotro.ouimot.store.UserStore
import xyz.brinotro.ouimot.store.account
import xyz.brinotro.ouimot.store.apply
import xyz.brinotro.ouimot.store.nextSync
import xyz.brinotro.ouimot.store.pendingEventCount
import xyz.brinotro.ouimot.store.syncStatus

/**
 * The sync loop: ask the store for the next request, send it, hand the answer
 * to [apply], repeat until done.
 *
 * One sync at a time, which [Mutex] guarantees by suspending — a second caller waits, the
 * calling thread never blocks. Each run re-checks [account], so a sync for a replaced
 * account yields [ServerError.SignedOut] rather than running against a store that has
 * moved on.
 *
 * Answers that make no progress are refused rather than looped over.
 *
 * The clock comes in through [now].
 */
class SyncEngine(private val server: ServerClient, private val store: UserStore, private val now: () -> Instant = { Instant.now() }) {
    companion object {
        const val batchSize = 200
        const val pageSize = 500
    }

    // Mutex is not reentrant: calling sync from inside a run would suspend forever.
    private val line = Mutex()

    /** Sync the account for [userId] — refused with [ServerError.SignedOut] if the store
     *  has since become another account. */
    suspend fun sync(userId: String): SyncReport = line.withLock { run(userId) }

    private suspend fun run(userId: String): SyncReport {
        var uploaded = 0
        var requests = 0
        var restarted = false
        var changedLocalData = false
        var ignored = 0
        var nothingSettles = 0

        repeat(2000) {
            currentCoroutineContext().ensureActive()
            // Checked at the top of every round, so once the store holds another account the run
            // stops before sending another request.
            if (store.account() != userId) throw ServerError.SignedOut

            // Read before nextSync and apply so the difference counts uploads; 350 pending before
            // and 150 after adds 200.
            val pendingBefore = store.pendingEventCount()
            val request = store.nextSync(now(), batchSize, pageSize)
            val body = server.sync(request.body, userId)
            // The account may have changed while the answer was awaited; never apply it to another one.
            if (store.account() != userId) throw ServerError.SignedOut
            // Counts every round trip sent, including the MorePages ones.
            requests++
            when (val outcome = store.apply(body, request)) {
                is SyncOutcome.Applied -> {
                    val pendingAfter = store.pendingEventCount()
                    // Count the events that left the pending queue; never negative.
                    uploaded += maxOf(0, pendingBefore - pendingAfter)
                    changedLocalData = true
                    // Only a round that carried no events and left nothing pending ends the run;
                    // an upload round always goes again.
                    if (request.eventCount == 0 && pendingAfter == 0) {
                        return SyncReport(uploaded, requests, restarted, changedLocalData)
                    }
                    // If the settled sequence stays behind the request's last sequence
                    // four times in a row, nothing is progressing, so the loop ends here.
                    val lastSeq = request.lastSeq
                    if (lastSeq != null) {
                        // A stream missing from settled counts as 0, which is behind any positive
                        // lastSeq.
                        val settledNow = store.syncStatus().settled[request.stream] ?: 0
                        if (settledNow < lastSeq) {
                            nothingSettles++
                            if (nothingSettles >= 4) throw ServerError.Refused(200, "nothing_settles")
                        } else {
                            // Only consecutive stalls count toward the limit of four.
                            nothingSettles = 0
                        }
                    }
                }
                is SyncOutcome.MorePages -> {}
                is SyncOutcome.Restarted -> {
                    restarted = true
                    // Local data moved, so the caller should reload.
                    changedLocalData = true
                }
                is SyncOutcome.Refused -> throw when (outcome.error) {
                    // The server is behind: treat it as unavailable and retry after 5 seconds.
                    "server_behind" -> ServerError.Unavailable(5.0)
                    else -> ServerError.Refused(400, outcome.error)
                }
                SyncOutcome.Ignored -> {
                    // Never reset within a run, so three ignored answers in total end it, not
                    // three in a row.
                    ignored++
                    if (ignored >= 3) throw ServerError.Refused(200, "answers_ignored")
                }
            }
        }
        // Stop after 2000 round trips rather than spin forever.
        throw ServerError.Refused(200, "no_end")
    }
}
