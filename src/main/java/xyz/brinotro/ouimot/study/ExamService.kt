package xyz.brinotro.ouimot.study

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import xyz.brinotro.ouimot.content.ContentStore
import xyz.brinotro.ouimot.content.ExamItem
import xyz.brinotro.ouimot.content.ExamItemInfo
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.examItemInfos
import xyz.brinotro.ouimot.store.ExamAttemptRow
import xyz.brinotro.ouimot.store.ExamMockRunRow
import xyz.brinotro.ouimot.store.UUIDv7
import xyz.brinotro.ouimot.store.UserStore
import xyz.brinotro.ouimot.store.clearExamRecords
import xyz.brinotro.ouimot.store.deleteExamMockRun
import xyz.brinotro.ouimot.store.examAttempt
import xyz.brinotro.ouimot.store.examAttempts
import xyz.brinotro.ouimot.store.examMockRun
import xyz.brinotro.ouimot.store.examMockRuns
import xyz.brinotro.ouimot.store.examPracticeSummary
import xyz.brinotro.ouimot.store.hasAnsweredExamItem
import xyz.brinotro.ouimot.store.openExamPracticeAttempt
import xyz.brinotro.ouimot.store.recentExamAttempts
import xyz.brinotro.ouimot.store.saveExamAttempt
import xyz.brinotro.ouimot.store.saveExamMockRun

/**
 * Exam practice and mock runs against the user's store.
 *
 * Attempts, self-grades and the state of each mock run are kept in the [UserStore]; the items
 * themselves (what is asked, the right option, the rubric) come from the [ContentStore].
 */
class ExamService(
    val content: ContentStore,
    val store: UserStore,
    private val newId: () -> String = { UUIDv7.make() },
) {

    /** A fresh attempt at [item]; it is marked repeated when the item was answered before. */
    fun newAttempt(item: ExamItem, mode: ExamMode = ExamMode.practice, mockRunId: String? = null, now: Instant): ExamAttempt =
        ExamAttempt(
            id = newId(),
            itemId = item.id,
            ownerId = item.ownerId,
            section = item.section,
            contentVersion = item.contentVersion,
            mode = mode,
            mockRunId = mockRunId,
            repeated = store.hasAnsweredExamItem(item.id),
            startedAt = now,
        )

    /**
     * The open practice attempt at [item], reused while its content version still matches,
     * else a fresh one.
     */
    fun practiceAttempt(item: ExamItem, now: Instant): ExamAttempt {
        val existing = store.openExamPracticeAttempt(item.id)?.let { attempt(it) }
        // An open attempt made for an older content version is left as it is, and a new attempt is
        // started beside it.
        if (existing != null && existing.contentVersion == item.contentVersion) return existing
        return newAttempt(item = item, now = now)
    }

    fun save(attempt: ExamAttempt, now: Instant) = store.saveExamAttempt(row(attempt, now))

    /**
     * Records [with] as the answer to [item]; objective items are checked on the spot ([isCorrect]).
     *
     * A practice attempt is answered once; a mock attempt can be answered again while its part
     * is still running.
     *
     * @throws ExamError when the answer does not fit the item, or the mock part is closed.
     */
    fun answer(attempt: ExamAttempt, with: ExamAnswer, item: ExamItem, now: Instant) {
        if (item.id != attempt.itemId) throw ExamError("this attempt is at another item")
        // Only an oral item may be answered with a blank answer.
        if (with.isBlank && item.section != ExamSection.oral) throw ExamError("\u8fd8\u6ca1\u6709\u4f5c\u7b54\u3002")
        if (item.section.isObjective) {
            val chosen = with.choice
            // The choice must match the id of one of this item's options; a missing choice counts
            // as not fitting.
            if (chosen == null || item.options.none { it.id == chosen }) throw ExamError("not one of the options")
        } else if (with is ExamAnswer.Choice) {
            throw ExamError("a writing or speaking task is answered in words")
        }
        // This check comes after the checks on the answer, so a bad answer still throws on an
        // attempt that is already answered. An answered practice attempt then returns without
        // error or save, while a mock attempt goes on to be overwritten.
        if (attempt.isAnswered && attempt.mode != ExamMode.mock) return  // practice answers once
        checkOpen(attempt, now)
        attempt.answer = with
        attempt.answeredAt = now
        attempt.correct = isCorrect(with, item)
        save(attempt, now)
    }

    /**
     * Saves [text] as the attempt's answer without handing it in. In a mock, a blank answer to a
     * non-speaking task makes the attempt unanswered again.
     */
    fun saveDraft(attempt: ExamAttempt, text: ExamAnswer, now: Instant) {
        if (attempt.isAnswered && attempt.mode != ExamMode.mock) return
        checkOpen(attempt, now)
        attempt.answer = text
        if (attempt.mode == ExamMode.mock && text.isBlank && attempt.section != ExamSection.oral) {
            // A blank draft clears the stamp, and handIn skips blank answers, so the attempt stays
            // unstamped unless it is filled in again. An oral attempt keeps its stamp, since a
            // blank oral answer is allowed.
            attempt.answeredAt = null
        }
        save(attempt, now)
    }

    /** @throws ExamError when the attempt's mock run is gone or its part is no longer running. */
    private fun checkOpen(attempt: ExamAttempt, now: Instant) {
        // An attempt with no mock run is never closed.
        val runId = attempt.mockRunId ?: return
        val run = mockRun(runId) ?: throw ExamError("\u8fd9\u6b21\u6a21\u62df\u5df2\u7ecf\u4e0d\u5728\u4e86\u3002")
        // Refreshing first lets a part whose time ran out close, and be handed in, before the
        // answer is accepted.
        refresh(run, now)
        // A section with no part in this run counts as closed, the same as a paused or finished
        // one.
        if (run.part(attempt.section)?.status != MockRun.Status.running) {
            throw ExamError("\u8fd9\u4e00\u90e8\u5206\u5df2\u7ecf\u7ed3\u675f\uff0c\u56de\u7b54\u6ca1\u6709\u518d\u6539\u3002")
        }
    }

    /** The learner's self-grade of a writing or speaking task, points per [rubric][ExamItem.FreeOutput.rubric] line. */
    fun grade(attempt: ExamAttempt, scores: Map<String, Int>, item: ExamItem, now: Instant) {
        val free = item.freeOutput ?: throw ExamError("only writing and speaking tasks are graded by the learner")
        if (!attempt.isAnswered) throw ExamError("\u5148\u63d0\u4ea4\u56de\u7b54\uff0c\u518d\u81ea\u8bc4\u3002")
        val lines = free.rubric.associateBy { it.id }
        for ((id, score) in scores) {
            val line = lines[id] ?: throw ExamError("no such line $id, or points out of range")
            // The bound is inclusive: with a line maxScore of 5, scores 0 to 5 pass and 6 throws.
            // Lines left out of scores are allowed.
            if (score !in 0..line.maxScore) throw ExamError("no such line $id, or points out of range")
        }
        attempt.selfScores = scores
        // An empty map clears the self-grade. The score is the sum of the given lines: 3 and 2
        // give 5.
        attempt.selfScore = if (scores.isEmpty()) null else scores.values.sum()
        // This is the task's full maxScore, not the sum of the graded lines' maxima. With 5 of a
        // possible 10, it stays 10.
        attempt.selfMax = if (scores.isEmpty()) null else free.maxScore
        save(attempt, now)
    }

    // Null when there is no such row, or when its section or mode is unknown.
    fun attempt(id: String): ExamAttempt? = store.examAttempt(id)?.let { attempt(it) }

    /** The latest practice attempt per item, with how many attempts there were. */
    fun practiceRecords(): Map<String, ExamPracticeRecord> =
        store.examPracticeSummary().mapNotNull { (itemId, summary) ->
            attempt(summary.latest)?.let { itemId to ExamPracticeRecord(summary.count, it) }
        }.toMap()

    /** Recent attempts, at most [limit]. */
    fun recentAttempts(limit: Int = 200): List<ExamAttempt> =
        store.recentExamAttempts(limit, practiceOnly = true).mapNotNull { attempt(it) }

    /** Counts over the stored attempts and mock runs. */
    fun totals(): ExamTotals {
        var attempts = 0
        var correctFirstTry = 0
        var correctOnRetry = 0
        var wrong = 0
        val touchedItems = HashSet<String>()
        var nonObjectiveAnswers = 0
        var selfGraded = 0
        // Int.MAX_VALUE as the limit reads every practice attempt. Rows that cannot be read are
        // left out of all counts.
        for (attempt in store.recentExamAttempts(Int.MAX_VALUE, practiceOnly = true).mapNotNull { attempt(it) }) {
            attempts++
            touchedItems.add(attempt.itemId)
            if (attempt.section.isObjective) when {
                attempt.isFirstTryRight -> correctFirstTry++
                attempt.correct == true -> correctOnRetry++
                else -> wrong++
            } else {
                // writing and speaking are only ever self-graded
                nonObjectiveAnswers++
                if (attempt.selfScore != null) selfGraded++
            }
        }
        val runs = store.examMockRuns()
        // A run counts as finished once it has a finishedAt.
        return ExamTotals(attempts, touchedItems.size, correctFirstTry, correctOnRetry, wrong, nonObjectiveAnswers, selfGraded, runs.size, runs.count { it.finishedAt != null })
    }

    // ── mocks ──────────────────────────────────────────────────────────────────

    fun startMockRun(mock: ExamMock, now: Instant): MockRun = MockRun(newId(), mock, now).also { save(it) }

    // Instants are stored as epoch milliseconds through MockRun.ms.
    fun save(run: MockRun) = store.saveExamMockRun(
        ExamMockRunRow(
            id = run.id,
            mockId = run.mockId,
            startedAt = MockRun.ms(run.startedAt),
            finishedAt = run.finishedAt?.let { MockRun.ms(it) },
            // the pause flag and the parts, as one JSON column
            state = json.encodeToString(MockRun.State.serializer(), MockRun.State(run.wasPaused, run.parts)),
        ),
    )

    fun mockRun(id: String): MockRun? = store.examMockRun(id)?.let { run(it) }

    /** Mock runs, optionally of one mock. */
    fun mockRuns(mockId: String? = null): List<MockRun> = store.examMockRuns(mockId).mapNotNull { run(it) }

    /**
     * Apply [MockRun.refresh] and persist what moved. A part that times out is handed in
     * right then.
     */
    fun refresh(run: MockRun, now: Instant): List<ExamSection> {
        val before = run.parts.map(MockRun.Part::status)
        val timedOut = run.refresh(now)
        for (section in timedOut) handIn(run, section)
        // handIn saves attempts on its own, so this compares part statuses only. If no status
        // changed, nothing is written.
        if (run.parts.map(MockRun.Part::status) != before) save(run)  // save only when a status moved
        return timedOut
    }

    /** @see MockRun.start */
    fun start(run: MockRun, section: ExamSection, now: Instant) {
        // The refresh comes first so a part that timed out is closed, and handed in, before it is
        // acted on.
        refresh(run, now)
        run.start(section, now)
        save(run)
    }

    @Throws(ExamError::class)
    fun pause(run: MockRun, section: ExamSection, now: Instant) {
        refresh(run, now)
        run.pause(section, now)
        save(run)
    }

    /** Record the visitor's place in [section] and return the run, freshly read and advanced. */
    fun reach(runId: String, section: ExamSection, index: Int, now: Instant): MockRun {
        // The run is read from the store rather than taken from the caller, so the place is
        // recorded on the latest saved state.
        val run = mockRun(runId) ?: throw ExamError("\u8fd9\u6b21\u6a21\u62df\u5df2\u7ecf\u4e0d\u5728\u4e86\u3002")
        refresh(run, now)
        run.reach(section, index)
        save(run)
        return run
    }

    /** @see MockRun.finish */
    @Throws(ExamError::class)
    fun finish(run: MockRun, section: ExamSection, now: Instant) {
        refresh(run, now)
        run.finish(section, now)
        // handIn reads the part's finishedAt and does nothing while it is null, so it must run
        // after run.finish.
        handIn(run, section)
        save(run)
    }

    /** @see MockRun.finishAll */
    fun finishAll(run: MockRun, now: Instant) {
        refresh(run, now)
        // Collected before finishAll, since afterwards every part is finished and the ones that
        // were just closed could no longer be told apart. Only those are handed in.
        val toHandIn = run.parts.filter { it.status != MockRun.Status.finished }.map(MockRun.Part::section)
        run.finishAll(now)
        for (section in toHandIn) handIn(run, section)
        save(run)
    }

    /**
     * Stamp a handed-in part's unstamped, non-blank answers with the part's hand-in instant, so
     * they count as answered.
     */
    private fun handIn(run: MockRun, section: ExamSection) {
        // A part without a finishedAt has not been handed in, so no attempt is stamped.
        val handedInAt = run.part(section)?.finishedAt ?: return
        for (saved in store.examAttempts(run.id)) {
            // Attempts of other sections and ones already stamped are skipped, so handing in a
            // part twice keeps the first answeredAt.
            if (saved.section != section.rawValue || saved.answeredAt != null) continue
            val attempt = attempt(saved) ?: continue
            val answer = attempt.answer ?: continue
            if (answer.isBlank) continue
            // handedInAt is in epoch milliseconds; the attempt is saved with the hand-in instant
            // as its update time.
            val at = Instant.ofEpochMilli(handedInAt)
            attempt.answeredAt = at
            save(attempt, at)
        }
    }

    /** The run's attempts, by item id. */
    fun attempts(of: MockRun): Map<String, ExamAttempt> =
        store.examAttempts(of.id).mapNotNull { attempt(it)?.let { attempt -> attempt.itemId to attempt } }.toMap()

    /** Tally a run — count the right answers of the objective parts, sum the self-grades. */
    fun result(of: MockRun): MockResult {
        val answered = attempts(of)
        val items = content.examItemInfos(of.mockId)
        return MockResult(
            of,
            of.parts.map { part ->
                val ids = items.filter { it.section == part.section }.map(ExamItemInfo::id)
                // Items without an attempt in this run are left out here but still counted in
                // total, so answered is never more than total.
                val partAttempts = ids.mapNotNull(answered::get)
                val byAnswer = partAttempts.filter(ExamAttempt::isAnswered)
                val self = byAnswer.filter { it.selfScore != null }
                // correct is null for writing and speaking parts. selfScore and selfMax sum over
                // the self-graded attempts only.
                MockResult.PartResult(
                    section = part.section,
                    total = ids.size,
                    answered = byAnswer.size,
                    correct = if (part.section.isObjective) byAnswer.count { it.correct == true } else null,
                    graded = self.size,
                    selfScore = self.mapNotNull(ExamAttempt::selfScore).sum(),
                    selfMax = self.mapNotNull(ExamAttempt::selfMax).sum(),
                    timedOut = part.timedOut,
                    status = part.status,
                )
            },
        )
    }

    fun deleteMockRun(id: String) = store.deleteExamMockRun(id)

    fun clearAll() = store.clearExamRecords()

    companion object {
        /** Lenient: unknown keys are ignored and nulls are left out. */
        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
        private val aidsJson = ListSerializer(ExamAid.serializer())
        private val scoresJson = MapSerializer(String.serializer(), Int.serializer())

        /** Null when [decode] throws [IllegalArgumentException], i.e. the stored JSON is unreadable. */
        private inline fun <T : Any> decodeOrNull(decode: () -> T): T? = try {
            // Serialization errors from kotlinx.serialization are IllegalArgumentExceptions and
            // end up here. Other exceptions still propagate.
            decode()
        } catch (e: IllegalArgumentException) {
            null
        }

        /** Whether the chosen option is the right one; null for items without an objective key. */
        fun isCorrect(answer: ExamAnswer, item: ExamItem): Boolean? =
            item.objective?.let { answer.choice == it.correctOptionId }

        /** The first index of [of] not in [answered], or 0 if all are answered. */
        fun startIndex(of: List<String>, answered: Set<String>): Int =
            of.indexOfFirst { it !in answered }.let { if (it < 0) 0 else it }

        /** The attempt as a store row, stamped with [now]. */
        internal fun row(attempt: ExamAttempt, now: Instant): ExamAttemptRow =
            ExamAttemptRow(
                id = attempt.id,
                itemId = attempt.itemId,
                ownerId = attempt.ownerId,
                section = attempt.section.rawValue,
                contentVersion = attempt.contentVersion,
                mode = attempt.mode.rawValue,
                mockRun = attempt.mockRunId,
                startedAt = MockRun.ms(attempt.startedAt),
                answeredAt = attempt.answeredAt?.let { MockRun.ms(it) },
                answer = attempt.answer?.let { ExamAnswerSerializer.element(it).toString() },
                correct = attempt.correct,
                aids = json.encodeToString(aidsJson, attempt.aids),
                repeated = attempt.repeated,
                listened = attempt.listened,
                selfScores = attempt.selfScores.takeIf(Map<*, *>::isNotEmpty)?.let { json.encodeToString(scoresJson, it.toSortedMap()) },
                selfScore = attempt.selfScore,
                selfMax = attempt.selfMax,
                updatedAt = MockRun.ms(now),
            )

        /** The attempt a store row holds; null when its section or mode is unknown. */
        internal fun attempt(from: ExamAttemptRow): ExamAttempt? {
            // Every list in this class uses mapNotNull, so rows returning null here are dropped
            // from it rather than failing it.
            val section = ExamSection.fromRawValue(from.section) ?: return null
            val mode = ExamMode.invoke(from.mode) ?: return null
            return ExamAttempt(
                id = from.id,
                itemId = from.itemId,
                ownerId = from.ownerId,
                section = section,
                contentVersion = from.contentVersion,
                mode = mode,
                mockRunId = from.mockRun,
                startedAt = Instant.ofEpochMilli(from.startedAt),
                answeredAt = from.answeredAt?.let(Instant::ofEpochMilli),
                answer = from.answer?.let { decodeOrNull { json.decodeFromString(ExamAnswerSerializer, it) } },
                correct = from.correct,
                aids = decodeOrNull { json.decodeFromString(aidsJson, from.aids) } ?: emptyList(),
                repeated = from.repeated,
                listened = from.listened,
                selfScores = from.selfScores?.let {
                    // An unreadable scores column becomes an empty map. selfScore and selfMax are
                    // read from their own columns and are kept as stored.
                    decodeOrNull { json.decodeFromString(scoresJson, it) } ?: emptyMap()
                }.orEmpty(),
                selfScore = from.selfScore,
                selfMax = from.selfMax,
            )
        }

        internal fun run(from: ExamMockRunRow): MockRun? {
            // an unreadable state drops the run
            val state = decodeOrNull { json.decodeFromString(MockRun.State.serializer(), from.state) } ?: return null
            return MockRun(
                id = from.id,
                mockId = from.mockId,
                startedAt = Instant.ofEpochMilli(from.startedAt),
                finishedAt = from.finishedAt?.let(Instant::ofEpochMilli),
                wasPaused = state.paused,
                parts = state.parts,
            )
        }
    }
}
