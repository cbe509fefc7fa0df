package xyz.brinotro.ouimot.app.prep

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.brinotro.ouimot.content.ExamItem
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.ListeningTrack
import xyz.brinotro.ouimot.content.listeningTrack
import xyz.brinotro.ouimot.study.ExamAid
import xyz.brinotro.ouimot.study.ExamAnswer
import xyz.brinotro.ouimot.study.ExamAttempt
import xyz.brinotro.ouimot.study.ExamError
import xyz.brinotro.ouimot.study.ExamMode
import xyz.brinotro.ouimot.study.ExamService
import xyz.brinotro.ouimot.study.ExamText

/**
 * One item being *done*, in any of its three presentations:
 *
 * - [Presentation.practice] — aids in reach; answering reveals the transcript of a listening item.
 * - [Presentation.mock] — a choice is handed in at once, and a track already started counts as used
 *   (see [ListeningPlayer.markUsed]).
 * - [Presentation.review] — an attempt shown again; choices and drafts are not taken.
 *
 * It owns everything one item's screen needs. Writes to the store run on [io].
 */
class ExamItemModel private constructor(
    val item: ExamItem,
    val presentation: Presentation,
    val track: ListeningTrack?,
    val player: ListeningPlayer?,
    private val exam: ExamService,
    attempt: ExamAttempt,
    main: CoroutineDispatcher,
    private val io: CoroutineDispatcher,
    private val clock: () -> Instant,
    private val draftTime: () -> Instant,
) {
    /** How much of the task is in reach. */
    enum class Presentation { practice, mock, review }

    // --- the attempt and what it holds ----------------------------------------------------------

    /**
     * The durable record. Changes only through [persist] and [change], which copy it before writing so
     * Compose sees a new value.
     */
    var attempt by mutableStateOf(attempt)
        private set

    /** The chosen option, for an item that has one. */
    var selected by mutableStateOf<String?>(
        when (val answer = attempt.answer) {
            is ExamAnswer.Choice -> answer.option
            else -> null
        },
    )
        private set

    /** What the learner is writing, for an item that has one. */
    var text by mutableStateOf((attempt.answer as? ExamAnswer.Text)?.text ?: "")

    /** The two parts of an item that has one. */
    var summary by mutableStateOf((attempt.answer as? ExamAnswer.TwoPart)?.summary ?: "")

    var opinion by mutableStateOf((attempt.answer as? ExamAnswer.TwoPart)?.opinion ?: "")

    // --- what can be seen, and what the learner has chosen to see -------------------------------

    /**
     * Shown because the mode shows it — review, or practice once answered — or because the learner
     * opened the reference.
     */
    val revealed: Boolean
        get() = presentation == Presentation.review
            || (presentation == Presentation.practice && attempt.isAnswered)
            || showsReference

    var showsTranslation by mutableStateOf(attempt.aids.contains(ExamAid.translation))
        private set

    var shownHints by mutableStateOf(
        if (attempt.aids.contains(ExamAid.hint)) item.hints else emptyList(),
    )
        private set

    // Review and an answered practice show a listening transcript from the start.
    var showsTranscript by mutableStateOf(
        (
            (presentation == Presentation.review || (presentation == Presentation.practice && attempt.isAnswered))
                && item.section == ExamSection.listening
            ) || attempt.aids.contains(ExamAid.transcript),
    )
        private set

    /**
     * Restored only while unanswered. Once answered, revealed covers the review and practice
     * cases.
     */
    var showsReference by mutableStateOf(
        !attempt.isAnswered && attempt.aids.contains(ExamAid.reference),
    )
        private set

    /** The partner turns asked so far in this item's conversation. */
    var partnerTurns by mutableStateOf(emptyList<ExamItem.PartnerNode>())
        private set

    // --- honest failure -------------------------------------------------------------------------

    /** Why the last write did not stand. */
    var problem by mutableStateOf<String?>(null)
        private set

    /** How many hand-ins are running. */
    private var handingIn by mutableIntStateOf(0)

    /** Whether an answer is being handed in. */
    val busy: Boolean get() = handingIn > 0

    init {
        player?.onEnded = { heardRecording() }
        player?.onStarted = { startedRecording() }
        // A mock attempt reopened after its track had started keeps the track marked as used.
        if (presentation == Presentation.mock && attempt.listened != null) player?.markUsed()
    }

    // --- behaviour ------------------------------------------------------------------------------

    val isAnswered: Boolean get() = attempt.isAnswered

    /** Whether the section has a key, so `selected` is the whole answer. */
    val isObjective: Boolean get() = item.section.isObjective

    /** Whether aids can still be earned. */
    val canHelp: Boolean get() = presentation == Presentation.practice && !attempt.isAnswered

    /** Whether the translation is shown without counting as an aid. */
    val translationIsFree: Boolean get() = !isObjective && presentation != Presentation.mock

    /** Whether there is an answer that may be handed in now. */
    val canSubmit: Boolean get() {
        val answer = this.answer ?: return false
        // A mock may hand in again after it is answered, so a changed choice replaces the earlier
        // one.
        if (attempt.isAnswered && presentation != Presentation.mock) return false
        // An oral answer has no text; the handoff is the only thing it needs.
        return answer.isBlank.not() || item.section == ExamSection.oral
    }

    val answer: ExamAnswer?
        get() = when {
            // With no option chosen, answer is null, so canSubmit is false.
            isObjective -> selected?.let(ExamAnswer::Choice)
            item.hasTwoPartAnswer -> ExamAnswer.TwoPart(summary, opinion)
            else -> ExamAnswer.Text(text)
        }

    /** Record the recording starting; on a mock this marks the track as begun. */
    private fun startedRecording() {
        // listened is null until the track starts, false once it has started, and true once it has
        // been heard to the end.
        if (presentation == Presentation.mock && attempt.listened == null) {
            persist { it.listened = false }
        }
    }

    /**
     * Record the recording ending. Called by the player when playback reaches the end.
     */
    fun heardRecording() {
        if (presentation == Presentation.review) return
        // A mock still records the end of the track after its answer is in.
        if (attempt.isAnswered && presentation != Presentation.mock) return
        if (attempt.listened == true) return
        persist { it.listened = true }
    }

    /** Take the choice; a mock hands it in at once. */
    fun choose(option: String) {
        // Review is read-only; once a practice item is answered, its choice stands.
        if (presentation == Presentation.review) return
        if (presentation == Presentation.practice && attempt.isAnswered) return
        selected = option
        if (presentation == Presentation.mock) scope.launch { submit() }
    }

    /** Hand in the current answer. */
    suspend fun submit(now: Instant = clock()) {
        val answer = this.answer ?: return
        if (!canSubmit) return
        // A counter, not a flag, so busy stays true until every overlapping hand-in has finished.
        handingIn++
        try {
            val error = change(onlyIf = { !it.isAnswered || presentation == Presentation.mock }) {
                exam.answer(it, answer, item, now)
            }
            // A success clears the previous problem. A failure that is not an ExamError shows its
            // toString.
            problem = (error as? ExamError)?.description ?: error?.toString()
            if (error == null && presentation == Presentation.practice) reveal()
        } finally {
            handingIn--
        }
    }

    /**
     * Save the draft on a change, debounced; when the last save is more than five seconds old, it is
     * saved at once.
     */
    fun textChanged() {
        if (isObjective || presentation == Presentation.review) return
        if (presentation == Presentation.practice && attempt.isAnswered) return
        // Typing resets the 800 ms timer, so steady typing would never save. Once more than five
        // seconds have passed since the last save, the next change saves at once. With
        // lastDraftSave at EPOCH, the first change after opening always saves at once.
        if (Duration.between(lastDraftSave, clock()) > Duration.ofSeconds(5)) {
            keepDraft()
            return
        }
        draftSave?.cancel()
        draftSave = scope.launch {
            delay(800)
            // Cleared before saving; otherwise the cancel at the top of saveDraft would cancel
            // this very job.
            draftSave = null
            saveDraft()
        }
    }

    /** Save the draft now. */
    fun keepDraft(now: Instant = draftTime()): Job = scope.launch { saveDraft(now) }

    /**
     * Persist the answer as typed, unless the attempt already holds it.
     */
    suspend fun saveDraft(now: Instant = draftTime()) {
        // Any pending debounced save is dropped, because this save writes the answer as it stands
        // now.
        draftSave?.cancel()
        draftSave = null
        // Stamped before the early returns, so the five-second window restarts even when nothing
        // is written.
        lastDraftSave = clock()
        if (isObjective || presentation == Presentation.review) return
        val answer = this.answer ?: return
        val error = change(onlyIf = { it.answer != answer }) { exam.saveDraft(it, answer, now) }
        error?.let { problem = (it as? ExamError)?.description ?: it.toString() }
    }

    /** The pending debounced draft save, and when a draft was last saved. */
    private var draftSave: Job? = null
    private var lastDraftSave = Instant.EPOCH

    /** Show the reference before answering. */
    fun showReferenceFirst() {
        noteAid(ExamAid.reference)
        showsReference = true
    }

    /**
     * Show the translation; it counts as an aid unless it is free here.
     */
    fun showTranslation() {
        // Outside a mock, a section without a key shows its translation without counting it as an
        // aid.
        if (!translationIsFree) noteAid(ExamAid.translation)
        showsTranslation = true
    }

    /** Show the transcript before answering, where the item allows it. */
    fun readTranscriptFirst() {
        if (!item.allowsTranscriptPractice) return
        noteAid(ExamAid.transcript)
        showsTranscript = true
    }

    /**
     * Show the next hint in list order.
     */
    fun showHint() {
        // This returns before noteAid, so no aid is counted when every hint is already shown.
        item.hints.firstOrNull { it !in shownHints } ?: return
        noteAid(ExamAid.hint)
        shownHints = shownHints + item.hints.first { it !in shownHints }
    }

    /** Whether another hint remains. */
    val hasMoreHints: Boolean get() = shownHints.size < item.hints.size

    // --- internals ------------------------------------------------------------------------------

    /**
     * Record one aid on the attempt, while aids can still be earned.
     */
    private fun noteAid(aid: ExamAid) {
        if (!canHelp) return
        persist { it.use(aid) }
    }

    /**
     * Show the transcript of a listening item.
     */
    private fun reveal() {
        if (item.section == ExamSection.listening) showsTranscript = true
    }

    /** Change a copy of the attempt, show it, and save it on [io]; a failed save is ignored. */
    private fun persist(update: (ExamAttempt) -> Unit) {
        scope.launch {
            lock.withLock {
                val next = attempt.copy()
                update(next)
                attempt = next
                // The save runs while the lock is held, so saves reach the store in the order the
                // changes were made. A failed save is dropped, but the new attempt is already
                // shown.
                withContext(io) { runCatching { exam.save(next, clock()) } }
            }
        }
    }

    /**
     * Run [work] on a copy of the attempt on [io] when [onlyIf] holds. The copy is shown whatever
     * happens; the failure, if any, is returned.
     */
    private suspend fun change(
        onlyIf: (ExamAttempt) -> Boolean = { true },
        work: (ExamAttempt) -> Unit,
    ): Exception? = lock.withLock {
        // Checked against the current attempt inside the lock, so the test sees every change that
        // was queued before it.
        if (!onlyIf(attempt)) return@withLock null
        val next = attempt.copy()
        val error = try {
            withContext(io) { work(next) }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            error
        } finally {
            // Set even when work throws or is cancelled, so whatever work did to the copy before
            // failing is what the screen shows.
            attempt = next
        }
        error
    }

    /** Serialises the changes to the attempt. */
    private val lock = Mutex()

    /**
     * Record the learner's own mark on one [criterion], once the item is answered.
     */
    fun setScore(score: Int, criterion: ExamItem.Criterion) {
        // Self-scoring waits until the item is answered.
        if (!attempt.isAnswered) return
        scope.launch {
            // The new mark replaces any earlier mark on the same criterion id and keeps the marks
            // on the others.
            val error = change { next ->
                exam.grade(next, next.selfScores + (criterion.id to score), item, clock())
            }
            if (error != null) problem = (error as? ExamError)?.description ?: error.toString()
        }
    }

    /** What a turn offers: the entry node at the start, then what the chosen node leads on to. */
    val partnerChoices: List<ExamItem.PartnerNode>
        get() {
            val graph = item.freeOutput?.partnerGraph ?: return emptyList()
            // Before the first turn, only the entry node is offered, and nothing at all if the
            // graph has no entry node.
            val last = partnerTurns.lastOrNull() ?: return listOfNotNull(
                graph.entryNodeId?.let(graph::node),
            )
            if (last.terminal) return emptyList()
            // Follow-up ids that the graph cannot resolve are dropped.
            return last.followUpNodeIds.mapNotNull(graph::node)
        }

    /** Whether the last turn closes the conversation. */
    val partnerFinished: Boolean
        get() {
            val last = partnerTurns.lastOrNull() ?: return false
            // A node with no follow-ups also ends the conversation, even if it is not marked
            // terminal.
            return last.terminal || last.followUpNodeIds.isEmpty()
        }

    fun ask(node: ExamItem.PartnerNode) {
        // Turns live only in memory; a reopened item starts its conversation empty.
        partnerTurns = partnerTurns + node
    }

    val wordCount: Int
        get() = ExamText.wordCount(
            if (item.hasTwoPartAnswer) "$summary\n$opinion" else text,
        )

    /** Whether the answer is right; `null` while not known. */
    val isRight: Boolean? get() = attempt.correct

    companion object {
        /**
         * Open one item: load its track and its attempt on [io] — the given attempt, or a new one —
         * and a player for the track.
         *
         * [main] is where the model's scope runs. [clock] stamps answers, [draftTime] stamps drafts.
         */
        suspend fun open(
            item: ExamItem,
            presentation: Presentation,
            exam: ExamService,
            attempt: ExamAttempt? = null,
            mockRunId: String? = null,
            now: Instant = Instant.now(),
            audio: Context? = null,
            main: CoroutineDispatcher = Dispatchers.Main.immediate,
            io: CoroutineDispatcher = ExamIO,
            clock: () -> Instant = Instant::now,
            draftTime: () -> Instant = clock,
        ): ExamItemModel {
            // The track and the attempt are both loaded on io before the model exists, so the
            // constructor does no I/O.
            val (track, resolved) = withContext(io) {
                val track = exam.content.listeningTrack(item.id)
                // A review opened without an attempt gets a new attempt in practice mode, since
                // only mock maps to ExamMode.mock.
                val resolved = attempt ?: when (presentation) {
                    Presentation.practice -> exam.practiceAttempt(item, now)
                    else -> exam.newAttempt(
                        item,
                        if (presentation == Presentation.mock) ExamMode.mock else ExamMode.practice,
                        mockRunId,
                        now,
                    )
                }
                track to resolved
            }
            val player = track?.let {
                ListeningPlayer(it, presentation == Presentation.mock, audio)
            }
            return ExamItemModel(
                item = item,
                presentation = presentation,
                track = track,
                player = player,
                exam = exam,
                attempt = resolved,
                main = main,
                io = io,
                clock = clock,
                draftTime = draftTime,
            )
        }
    }

    // --- self-scoring ---------------------------------------------------------------------------

    /** The learner's own mark on [criterion], if given. */
    fun score(criterion: ExamItem.Criterion): Int? = attempt.selfScores[criterion.id]

    /**
     * Declared last, so it is set only after the init block has run; the callbacks assigned there
     * launch on it and must not fire during construction. The SupervisorJob keeps one failed
     * launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + main)
}
