package xyz.brinotro.ouimot.app.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.app.ui.Style
import xyz.brinotro.ouimot.content.FeedPost

private fun isHeartVisible(state: MutableState<Boolean>) = state.value
private fun setHeartVisible(
    state: MutableState<Boolean>,
    visible: Boolean,
) {
    state.value = visible
}

// Tap the fr word of a post: open its detail if the word is in the catalog,
// do nothing otherwise
private fun openWord(
    post: FeedPost,
    model: AppModel,
    scope: CoroutineScope,
    onWord: (String) -> Unit,
) {
    // No target word or no services: return without launching anything.
    val wordId = post.targetWordId ?: return
    val services = model.services ?: return
    scope.launch {
        // The lookup runs on the IO dispatcher; onWord is then called back in the scope's own
        // context.
        val exists = withContext(Dispatchers.IO) { services.wordExists(wordId) }
        // The word exists and is in the catalog: open its detail
        if (exists) onWord(wordId)
        // Otherwise stay on the feed
    }
}

// Double tap: we like the post (never unlike)
// + heart shown for 600 ms
private fun likeByDoubleTap(
    model: FeedModel,
    post: FeedPost,
    scope: CoroutineScope,
    isHeartVisible: MutableState<Boolean>,
) {
    // toggleLike flips the state, so it runs only when not yet liked; a second double tap keeps
    // the like.
    if (!model.isLiked(post)) model.toggleLike(post)
    setHeartVisible(isHeartVisible, true)
    scope.launch {
        delay(600)
        setHeartVisible(isHeartVisible, false)
    }
}

// Sentence of the post, with the target range underlined in the accent color
@Composable
private fun sentence(post: FeedPost): AnnotatedString {
    val accent = Style.feedAccent
    // Rebuilt only when the post id or the accent changes, not on every recomposition.
    return remember(post.id, accent) {
        val range = post.targetRange
        AnnotatedString.Builder()
            .apply {
                append(post.fr)
                if (range != null) {
                    // targetRange is inclusive but addStyle's end is exclusive, so last + 1; a
                    // range of 3..6 styles characters 3 to 6 with end 7.
                    addStyle(
                        SpanStyle(
                            color = accent,
                            textDecoration = TextDecoration.Underline,
                        ),
                        range.first,
                        range.last + 1,
                    )
                }
            }.toAnnotatedString()
    }
}
