/*
 * Runs one section of a mock exam as Compose-observable state. load fetches the run on the io
 * dispatcher and picks the item to open, and show builds an ExamItemModel for that item, records
 * the reached position and may start audio. go and pause first keep the current answer. go, pause,
 * handIn and timeUp then refresh or change the run and set timeIsUp or dismissed for the screen to
 * react to. The busy flag serializes go, pause and handIn, and endingNow stops timeUp from
 * re-entering. load must come first, because most other calls return early while run is null.
 */
package xyz.brinotro.ouimot.app.prep

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.content.examItem
import xyz.brinotro.ouimot.content.examItemInfos
import xyz.brinotro.ouimot.media.MediaCache
import xyz.brinotro.ouimot.study.ExamError
import xyz.brinotro.ouimot.study.ExamService
import xyz.brinotro.ouimot.study.MockRun

internal class MockPartRunnerState(
    val runId: String,
    val mock: ExamMock,
    val section: ExamSection,
    private val exam: ExamService,
    private val media: MediaCache?,
    private val audio: Context?,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val io: CoroutineDispatcher = ExamIO,
    private val clock: () -> Instant = { Instant.now() },
) {
    var run by mutableStateOf<MockRun?>(null)
        private set

    var itemIds by mutableStateOf<List<String>>(emptyList())
        private set

    var index by mutableIntStateOf(0)
        private set

    var model by mutableStateOf<ExamItemModel?>(null)
        private set

    // 本部分的时间是否已到。
    var timeIsUp by mutableStateOf(false)
        private set

    var problem by mutableStateOf<String?>(null)
        private set

    var dismissed by mutableStateOf(false)
        private set

    var busy by mutableStateOf(false)
        private set
    // Plain field, not Compose state. It only blocks a second timeUp while one is still in
    // progress.
    private var endingNow = false

    val canGoBack: Boolean
        get() = section == ExamSection.writing && index > 0

    suspend fun load() {
        try {
            val found = withContext(io) {
                val found = exam.mockRun(runId) ?: throw ExamError("找不到这次模拟。")
                exam.refresh(found, clock())
                found
            }
            run = found
            val part = found.part(section)
            // A missing or non-running part ends here. timeIsUp is set only when the part timed
            // out. Any other state, such as paused or finished, sets dismissed instead.
            if (part?.status != MockRun.Status.running) {
                timeIsUp = part?.timedOut == true
                if (!timeIsUp) dismissed = true
                return
            }
            val (ids, attempts) = withContext(io) {
                val ids = exam.content.examItemInfos(mock.id)
                    .filter { it.section == section }
                    .map { it.id }
                ids to exam.attempts(found)
            }
            itemIds = ids
            val start = ExamService.startIndex(ids, attempts.filterValues { it.isAnswered }.keys)
            // A stored reached position wins. Without one, writing opens at 0 and other sections
            // open at the first unanswered item.
            val intent = found.part(section)?.reached ?: if (section == ExamSection.writing) 0 else start
            // Clamps to the last item, so reached 7 with 5 ids gives 4. With no ids this gives 0,
            // and show then returns without doing anything.
            index = min(intent, max(0, ids.size - 1))
            show(index)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem = (e as? ExamError)?.description ?: e.toString()
        }
    }

    private suspend fun show(position: Int) {
        val current = run ?: return
        if (position < 0 || position >= itemIds.size) return
        try {
            val (item, attempt) = withContext(io) {
                val item = exam.content.examItem(itemIds[position])
                val attempt = item?.let { exam.attempts(current)[it.id] }
                item to attempt
            }
            // A missing item leaves index and model unchanged.
            item ?: return
            val next = ExamItemModel.open(
                item = item,
                presentation = ExamItemModel.Presentation.mock,
                exam = exam,
                attempt = attempt,
                mockRunId = current.id,
                now = clock(),
                audio = audio,
                main = main,
                io = io,
                clock = clock,
                draftTime = { writingTime() },
            )
            // The index moves and the old player is released only after the new model opened
            // without error. A failure in open therefore leaves the previous item on screen.
            index = position
            model?.player?.release()
            model = next
            run = withContext(io) { exam.reach(current.id, section, position, clock()) }
            // Audio starts automatically only the first time: it is skipped once the attempt
            // records a listen or an answer.
            if (next.player != null && attempt?.listened == null && attempt?.isAnswered != true) next.player?.play(media)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem = (e as? ExamError)?.description ?: e.toString()
        }
    }

    suspend fun keep(model: ExamItemModel, stopping: Boolean = true) {
        if (stopping) model.player?.stop()
        if (model.isObjective) return
        val instant = writingTime()
        val blank = model.answer?.isBlank ?: true
        // Oral answers are submitted even when blank. Other items are submitted only with
        // non-blank text, and everything else is saved as a draft.
        if (model.canSubmit && (!blank || model.item.section == ExamSection.oral)) model.submit(instant) else model.saveDraft(instant)
    }

    // 有截止时间时，不晚于截止前一毫秒。
    fun writingTime(): Instant {
        val instant = clock()
        val deadline = run?.part(section)?.deadlineMs ?: return instant
        // Keeps saves inside the time limit: with a deadline of 10000 ms and a clock at 10005 ms,
        // the result is 9999 ms.
        return minOf(instant, Instant.ofEpochMilli(deadline - 1))
    }

    suspend fun go(to: Int) {
        if (busy) return
        busy = true
        try {
            model?.let { keep(it) }
            // Navigation happens only while the part is still running. Otherwise checkTime has
            // already set timeIsUp.
            if (!checkTime()) show(to)
        } finally {
            busy = false
        }
    }

    suspend fun checkTime(): Boolean {
        val current = run ?: return false
        // The refresh is applied to a copy, which is then assigned, so run receives a new object.
        // A failed refresh is swallowed and the copy is published as is.
        val refreshed = current.copy().also { next ->
            withContext(io) { runCatching { exam.refresh(next, clock()) } }
        }
        run = refreshed
        if (refreshed.part(section)?.status != MockRun.Status.running) {
            timeIsUp = true
            return true
        }
        return false
    }

    suspend fun timeUp() {
        if (timeIsUp || endingNow) return
        endingNow = true
        try {
            model?.player?.stop()
            model?.saveDraft(writingTime())
            // Only saves a draft here, never submits, then lets checkTime flip timeIsUp once the
            // part has stopped running.
            checkTime()
        } finally {
            endingNow = false
        }
    }

    // Returns 0.0 when there is no run or no part for this section.
    fun left(now: Instant): Double = run?.part(section)?.remaining(now) ?: 0.0

    suspend fun unansweredCount(): Int {
        val current = run ?: return 0
        val attempts = withContext(io) { runCatching { exam.attempts(current) }.getOrDefault(emptyMap()) }
        // An item counts when it is not answered and has no text. Of three items where one is
        // answered, one holds a draft and one is untouched, only the untouched one counts.
        return itemIds.count { id -> attempts[id]?.isAnswered != true && (attempts[id]?.answer?.isBlank ?: true) }
    }

    suspend fun pause() {
        if (busy) return
        busy = true
        try {
            model?.let { keep(it) }
            run?.let { current ->
                val paused = current.copy().also { next ->
                    withContext(io) { runCatching { exam.pause(next, section, clock()) } }
                }
                run = paused
                dismissed = true
            }
        } finally {
            busy = false
        }
    }

    suspend fun handIn() {
        if (busy) return
        busy = true
        try {
            // Unlike go and pause, handing in stops audio without keeping the current answer.
            model?.player?.stop()
            run?.let { current ->
                val handedIn = current.copy().also { next ->
                    withContext(io) { runCatching { exam.finish(next, section, clock()) } }
                }
                run = handedIn
                dismissed = true
            }
        } finally {
            busy = false
        }
    }

    // Frees only the current model's player, because show already released earlier ones when it
    // replaced them.
    fun release() {
        model?.player?.release()
    }
}
