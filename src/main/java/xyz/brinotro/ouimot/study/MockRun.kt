package xyz.brinotro.ouimot.study

import java.time.Instant
import kotlin.math.max
import kotlinx.serialization.Serializable
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection

/**
 * One attempt at one mock: a run.
 */
data class MockRun(
    val id: String,
    val mockId: String,
    val startedAt: Instant,
    var finishedAt: Instant?,
    var wasPaused: Boolean,
    var parts: List<Part>,
) {
    /**
     * Durations arrive in seconds; 1000L makes the product a Long.
     */
    constructor(id: String, mock: ExamMock, startedAt: Instant) : this(
        id = id, mockId = mock.id, startedAt = startedAt, finishedAt = null, wasPaused = false,
        parts = mock.parts.map { Part(it.section, it.durationSeconds * 1000L) },
    )

    val isFinished: Boolean get() = finishedAt != null

    fun part(section: ExamSection): Part? = parts.firstOrNull { it.section == section }

    val runningPart: Part? get() = parts.firstOrNull { it.status == Status.running }

    // Timing is kept in integer epoch milliseconds.
    private fun index(section: ExamSection): Int {
        val i = parts.indexOfFirst { it.section == section }
        if (i < 0) throw ExamError("this mock has no ${section.rawValue} part")
        return i
    }

    private fun change(index: Int, transform: (Part) -> Part) {
        // Each change builds a new list and assigns it, so a loop over an earlier parts list keeps
        // a stable view.
        val list = parts.toMutableList()
        list[index] = transform(list[index])
        parts = list
    }

    /** Finishes every running part whose time has run out at [now] and returns their sections. */
    fun refresh(now: Instant): List<ExamSection> {
        val nowMs = ms(now)
        val expired = mutableListOf<ExamSection>()
        for (i in parts.indices) {
            val part = parts[i]
            // remainingMs clamps at zero, so exactly zero means the clock has emptied.
            if (part.status != Status.running || part.remainingMs(nowMs) != 0L) continue
            // It finished when its clock emptied, not when the next event happened to arrive.
            val at = part.deadlineMs ?: nowMs
            change(i) {
                it.copy(status = Status.finished, elapsedMs = it.durationMs,
                    runningSince = null, finishedAt = minOf(nowMs, at), timedOut = true)
            }
            expired.add(part.section)
        }
        closeIfDone(now)
        return expired
    }

    // ---- lifecycle -------------------------------------------------------------------------------------

    fun start(section: ExamSection, now: Instant) {
        // Refreshing first lets an expired part finish rather than block starting another.
        refresh(now)
        if (isFinished) throw ExamError("\u8fd9\u6b21\u6a21\u62df\u5df2\u7ecf\u7ed3\u675f\u3002")
        val i = index(section)
        val running = runningPart
        // At most one part runs at a time.
        if (running != null && running.section != section) {
            throw ExamError("\u5148\u5b8c\u6210\u6216\u6682\u505c\u6b63\u5728\u8fdb\u884c\u7684${running.section.titleZh}\u3002")
        }
        when (parts[i].status) {
            Status.finished -> throw ExamError("${section.titleZh}\u5df2\u7ecf\u7ed3\u675f\u3002")
            Status.running -> Unit // a recalculation, not a command: nothing moves
            Status.notStarted, Status.paused -> change(i) {
                it.copy(status = Status.running, runningSince = ms(now))
            }
        }
    }

    fun pause(section: ExamSection, now: Instant) {
        refresh(now) // a part that ran out while we were away must not survive as running
        val i = index(section)
        // Only a running part has runningSince, so paused, finished and unstarted parts return
        // here unchanged.
        val since = parts[i].runningSince ?: return
        if (parts[i].status != Status.running) return
        change(i) {
            // Bank the time run so far, capped at the duration.
            it.copy(status = Status.paused,
                elapsedMs = minOf(it.durationMs, it.elapsedMs + max(0L, ms(now) - since)),
                runningSince = null)
        }
        wasPaused = true
    }

    /** Records the furthest question index reached within the part. */
    fun reach(section: ExamSection, index: Int) {
        val i = parts.indexOfFirst { it.section == section } // a part this mock does not have costs nothing
        if (i < 0) return
        // reached never decreases; an unset value counts as zero.
        change(i) { it.copy(reached = max(it.reached ?: 0, index)) }
    }

    fun finish(section: ExamSection, now: Instant) {
        refresh(now)
        val i = index(section)
        if (parts[i].status == Status.finished) return
        change(i) {
            // A part not running keeps only its banked time.
            val elapsedMs = it.runningSince?.let { since ->
                minOf(it.durationMs, it.elapsedMs + max(0L, ms(now) - since))
            } ?: it.elapsedMs
            it.copy(status = Status.finished, elapsedMs = elapsedMs, runningSince = null,
                finishedAt = ms(now))
        }
        closeIfDone(now)
    }

    fun finishAll(now: Instant) {
        refresh(now)
        // This iterates the list held on entry; finish replaces parts without disturbing it.
        for (part in parts) {
            if (part.status == Status.finished) continue
            // An error from one part must not stop the rest from finishing.
            try { finish(part.section, now) } catch (e: ExamError) { }
        }
        closeIfDone(now)
    }

    private fun closeIfDone(at: Instant) {
        // A run's finishedAt is set once and never moved.
        if (finishedAt != null || !parts.all { it.status == Status.finished }) return
        // Stamped when the last part ended.
        val last = parts.mapNotNull { it.finishedAt }.maxOrNull()
        // Falls back to now when no part carries a stamp, as with an empty parts list, which
        // counts as all finished.
        finishedAt = if (last != null) Instant.ofEpochMilli(last) else Instant.ofEpochMilli(ms(at))
    }

    /** A part's own answers show only once that part has ended. A part the mock does not have never
     *  reveals. */
    fun reveals(section: ExamSection): Boolean = part(section)?.status == Status.finished

    @Serializable
    enum class Status(val rawValue: String) {
        notStarted("notStarted"), running("running"), paused("paused"), finished("finished");

        companion object {
            /** The status with the given raw value, or null if there is none. */
            operator fun invoke(rawValue: String): Status? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    @Serializable
    data class Part(
        val section: ExamSection,
        val durationMs: Long,
        val status: Status,
        val elapsedMs: Long,
        /** When the current run segment began, in epoch ms; null unless the part is running. */
        val runningSince: Long? = null,
        /** When this part ended, in epoch ms. */
        val finishedAt: Long? = null,
        val timedOut: Boolean,
        /** Furthest question reached in the part, by count. */
        val reached: Int? = null,
    ) {
        constructor(section: ExamSection, durationMs: Long) : this(
            section = section, durationMs = durationMs, status = Status.notStarted, elapsedMs = 0L,
            runningSince = null, finishedAt = null, timedOut = false, reached = null)

        val id: ExamSection get() = section
        /** The instant this part's clock reaches zero, if it is running. */
        val deadlineMs: Long? get() = runningSince?.let { it + durationMs - elapsedMs }

        /** Milliseconds left at [at]. A clock that ran backwards is reported as having not run, not as
         *  having run negatively. */
        fun remainingMs(at: Long): Long {
            val running = runningSince?.let { max(0L, at - it) } ?: 0L
            return max(0L, durationMs - elapsedMs - running)
        }

        /** Seconds left at [at]. */
        fun remaining(at: Instant): Double = remainingMs(ms(at)) / 1000.0
    }

    @Serializable
    data class State(val paused: Boolean, val parts: List<Part>)

    /**
     * ms adds half a millisecond in nanoseconds, then floors, so halves round up: 1.5 ms past a
     * second gives 2 ms. floorDiv keeps that true for instants before the epoch.
     */
    companion object {
        /** Epoch milliseconds, rounded to the nearest. */
        internal fun ms(date: Instant): Long = Math.floorDiv(
            date.epochSecond * 1_000_000_000L + date.nano + 500_000L, 1_000_000L)
    }
}
