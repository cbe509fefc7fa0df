package xyz.brinotro.ouimot.app.library

import androidx.compose.runtime.MutableState

import xyz.brinotro.ouimot.app.AppModel

/** Save the note; on success record the text as the saved baseline. */
internal suspend fun persistNote(app: AppModel, id: String, text: String, savedNote: MutableState<String>) {
    // On failure the baseline stays, so the text still differs from it.
    if (saveNote(app, id, text)) {
        savedNote.value = text
    }
}
