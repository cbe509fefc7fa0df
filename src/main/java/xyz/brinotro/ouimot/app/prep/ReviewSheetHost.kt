package xyz.brinotro.ouimot.app.prep

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import xyz.brinotro.ouimot.app.library.Sheet

// Shows the review sheet while a request is set; the last non-null request is kept for the sheet content.
@Composable
internal fun ReviewSheetHost(request: ReviewRequest?, onDismiss: () -> Unit) {
    val cachedRequest = remember { mutableStateOf(request) }
    // Null is never stored, so the closing sheet still has content to show.
    if (request != null) cachedRequest.setReviewRequest(request)
    Sheet(visible = request != null, onDismiss = onDismiss) {
        // Keying on the id discards the sheet's remembered state whenever a different request
        // arrives.
        cachedRequest.value?.let { key(it.id) { ReviewSheet(it, onDismiss) } }
    }
}

private fun MutableState<ReviewRequest?>.setReviewRequest(request: ReviewRequest) { value = request }
