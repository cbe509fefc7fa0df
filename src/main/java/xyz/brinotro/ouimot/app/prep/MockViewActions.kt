/*
 * Runs the mock exam screen's start, take-section and finish-all actions on a caller's coroutine
 * scope, doing the stored work on ExamIO and then writing outcomes back into Compose state
 * holders. The private extension properties only give those holders named accessors. Any
 * non-cancellation failure becomes a problem string, and a success clears it. Start and finish
 * bump ExamRecordsRevision.
 */
package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.ExamMock
import xyz.brinotro.ouimot.content.ExamSection
import xyz.brinotro.ouimot.study.ExamError
import xyz.brinotro.ouimot.study.MockRun

// Readers and writers for the mock exam screen's state holders.

private var MutableState<MockPage?>.page: MockPage?
    get() = value
    set(newValue) { value = newValue }

private var MutableState<PartRequest?>.taking: PartRequest?
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(newValue) { value = newValue }

private var MutableState<String?>.problem: String?
    get() = value
    set(newValue) { value = newValue }

private var MutableIntState.loads: Int
    get() = intValue
    set(newValue) { intValue = newValue }

internal fun mockViewStart(
    scope: CoroutineScope,
    services: AppModel.Services,
    problemState: MutableState<String?>,
    mock: ExamMock,
) {
    scope.launch {
        try {
            withContext(ExamIO) { mockViewStart(services, mock) }
            problemState.problem = null
            ExamRecordsRevision.bump()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problemState.problem = e.toString()
        }
    }
}

internal fun mockViewTake(
    run: MockRun?,
    mock: ExamMock?,
    scope: CoroutineScope,
    services: AppModel.Services,
    pageState: MutableState<MockPage?>,
    takingState: MutableState<PartRequest?>,
    problemState: MutableState<String?>,
    section: ExamSection,
) {
    // A null run or mock returns without launching, and the coroutine uses a copy taken at call
    // time.
    val r = run?.copy() ?: return
    val m = mock ?: return
    scope.launch {
        try {
            withContext(ExamIO) { mockViewTakeSection(services, r, section) }
            // Rebuilds the page around the copied run, keeping its mock, past and results, while a
            // null page stays null.
            pageState.page = pageState.page?.let { MockPage(it.mock, r, it.past, it.results) }
            // This is set only after the section call returned, so a failed take leaves the
            // previous request in place.
            takingState.taking = PartRequest(r.id, m, section)
            problemState.problem = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An ExamError shows its description, and any other exception shows its toString.
            problemState.problem = (e as? ExamError)?.description ?: e.toString()
        }
    }
}

internal fun mockViewFinishAll(
    run: MockRun?,
    scope: CoroutineScope,
    services: AppModel.Services,
    loadsState: MutableIntState,
    problemState: MutableState<String?>,
) {
    val r = run?.copy() ?: return
    scope.launch {
        // Failure arrives as a Result rather than a throw, so the steps below run on success and
        // failure alike.
        val failure = withContext(ExamIO) { mockViewFinishAll(services, r) }.exceptionOrNull()
        // A failed finish shows its problem, a later one that succeeds clears it; the page reloads
        // either way, to what was stored.
        problemState.problem = failure?.let { (it as? ExamError)?.description ?: it.toString() }
        ExamRecordsRevision.bump()
        // Each increment, say from 3 to 4, is what asks the page to reload.
        loadsState.loads = loadsState.loads + 1
    }
}
