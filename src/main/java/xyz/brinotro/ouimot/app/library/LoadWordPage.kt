/*
 * Assembles a WordPage for one word id from the content, store, study and rules services, giving
 * null when the word is missing or any call throws.
 */
package xyz.brinotro.ouimot.app.library

import java.time.Instant
import java.util.TimeZone

import xyz.brinotro.ouimot.app.AppModel
import xyz.brinotro.ouimot.content.memoryHook
import xyz.brinotro.ouimot.core.JSONValue

/** Load the page's content, note and writing setting; a lookup is recorded for words that already have a state. */
internal fun AppModel.Services.loadWordPage(id: String): WordPage? = try {
    val word = content.word(id) ?: return null
    // One instant feeds both the lookup record and the learning day.
    val now = Instant.now()
    val known = store.state(id) != null
    // Only words with a stored state get a lookup recorded; lookedUp mirrors that same check.
    if (known) study.recordLookup(id, now)
    WordPage(
        word = word,
        illustration = content.illustration(word),
        audio = content.pronunciation(id),
        family = content.family(id),
        hook = content.memoryHook(id),
        state = store.state(id),
        today = rules.learningDay(now.toEpochMilli(), TimeZone.getDefault()),
        savedNote = store.note(id, "mnemonic")?.text.orEmpty(),
        writes = store.setting(writingKey(id)) == JSONValue.Bool(true),
        lookedUp = known,
    )
} catch (_: Throwable) {
    null
}
