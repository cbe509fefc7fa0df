/*
 * Builds sync requests from the local event log and merges the server's replies back into it.
 * nextSync reads the single device row and the stream table, then either continues a paged fetch
 * from page_since or pushes the oldest stream's events that lie above its settled boundary. apply
 * checks that a reply still matches the device's life, generation and position, holds pages short
 * of the head in sync_held, and on the finishing page settles streams, adopts newer server
 * revisions and re-shows every touched word, note and setting. resync, moveToAccount and discard
 * raise the device life, so replies to requests built earlier are then ignored.
 */
package xyz.brinotro.ouimot.store

import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json
import xyz.brinotro.ouimot.core.EventType
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.rules.RulesEngine

/**
 * Keys that the Answer type does not declare are skipped instead of failing the decode.
 */
private val answerJson = Json { ignoreUnknownKeys = true }

/** Builds the next sync request. A paged fetch resumes from its held
 * position; otherwise the oldest stream with unsettled events pushes up to
 * [batchSize] of them, and with none the current stream just fetches. */
fun UserStore.nextSync(now: Instant, batchSize: Int = 200, limit: Int? = null): SyncRequest = read {
    class Device(
        val stream: String,
        val generation: String?,
        val cursor: Long,
        val life: Int,
        val pageSince: Long?,
    )

    // Assumes the device table holds a row: first() throws NoSuchElementException when it is
    // empty, and only the first row is read.
    val device = db.rows("SELECT stream, generation, cursor, life, page_since FROM device") {
        Device(
            it.string("stream"),
            it.stringOrNull("generation"),
            it.long("cursor"),
            it.int("life"),
            it.longOrNull("page_since"),
        )
    }.first()
    // A missing generation goes out as the empty string; apply applies the same orEmpty before
    // comparing, so the two sides agree.
    val generation = device.generation.orEmpty()
    // The current stream is always announced, even once settled.
    val streams = db.query(
        """
        SELECT s.stream FROM streams s
        WHERE EXISTS (SELECT 1 FROM events e WHERE e.stream = s.stream)
          AND (s.stream = (SELECT stream FROM device) OR EXISTS (SELECT 1 FROM events e WHERE e.stream = s.stream AND e.seq > s.settled))
        ORDER BY s.ordinal LIMIT ${UserStore.maxRequestStreams}
        """.trimIndent(),
    ) { it.string(0) }
    // Defaults: fetch from the stored cursor on the device's current stream and push nothing.
    var since = device.cursor
    var stream = device.stream
    var events = emptyList<PushRow>()
    // A paged fetch keeps its position and pushes nothing until it finishes.
    val page = device.pageSince
    if (page != null) {
        since = page
    } else {
        // Picks the lowest-ordinal stream that still has an event above its settled boundary.
        val pending = db.string(
            """
            SELECT s.stream FROM streams s
            WHERE EXISTS (SELECT 1 FROM events e WHERE e.stream = s.stream AND e.seq > s.settled)
            ORDER BY s.ordinal LIMIT 1
            """.trimIndent(),
        )
        if (pending != null) {
            stream = pending
            // The limit is clamped to [0, maxPushEvents]: batchSize 1000 gives 500, and -5 gives
            // 0. A limit of 0 still switches the request's stream to the pending one. Rows come in
            // seq order, so they form a run that starts just past settled.
            events = db.rows(
                """
                SELECT e.* FROM events e JOIN streams s ON s.stream = e.stream
                WHERE e.stream = ? AND e.seq > s.settled ORDER BY e.seq LIMIT ?
                """.trimIndent(),
                stream,
                max(0, min(batchSize, UserStore.maxPushEvents)),
            ) {
                PushRow(
                    it.string("id"),
                    it.string("stream"),
                    it.int("seq"),
                    it.string("device_id"),
                    it.string("type"),
                    it.stringOrNull("word_id"),
                    it.long("occurred_at"),
                    it.int("day"),
                    it.int("schema_v"),
                    it.string("content_version"),
                    it.string("data"),
                )
            }
        }
    }
    // A mutable map, so the optional limit can be added below.
    val fields = linkedMapOf<String, JSONValue>(
        "generation" to JSONValue.String(generation),
        "since" to JSONValue.Number(since.toDouble()),
        "stream" to JSONValue.String(stream),
        "streams" to JSONValue.Array(streams.map { JSONValue.String(it) }),
        "clientNow" to JSONValue.Number(RulesEngine.milliseconds(now)),
    )
    // Without a limit the server uses its default batch size.
    if (limit != null) fields["limit"] = JSONValue.Number(limit.toDouble())
    // Each event's `data` is spliced in as the stored JSON text.
    val pushed = events.map { row ->
        val eventFields = mapOf<String, JSONValue>(
            "id" to JSONValue.String(row.id),
            "stream" to JSONValue.String(row.stream),
            "seq" to JSONValue.Number(row.seq.toDouble()),
            "deviceId" to JSONValue.String(row.deviceId),
            "type" to JSONValue.String(row.type),
            "wordId" to (row.wordId?.let { JSONValue.String(it) } ?: JSONValue.Null),
            "occurredAt" to JSONValue.Number(row.occurredAt.toDouble()),
            "day" to JSONValue.Number(row.day.toDouble()),
            "schemaV" to JSONValue.Number(row.schemaV.toDouble()),
            "contentVersion" to JSONValue.String(row.contentVersion),
        )
        // dropLast(1) strips the object's closing brace, so {"id":"a",…} becomes
        // {"id":"a",…,"data":<stored text>}. The stored data is not re-parsed or quoted, so it
        // must already be JSON text.
        JSONValue.Object(eventFields).text.dropLast(1) + ",\"data\":" + row.data + "}"
    }
    // The event objects are joined into an array appended after the request fields in the same
    // way; with no events the array is [].
    val request = JSONValue.Object(fields).text.dropLast(1) + ",\"events\":[" + pushed.joinToString(",") + "]}"
    // apply later compares life, generation and since against the device row. The last pushed seq
    // is null when nothing was pushed.
    SyncRequest(request.toByteArray(), generation, since, stream, events.size, events.lastOrNull()?.seq, device.life)
}

// --- apply ---

/** Merges one response. A response for another device life or generation
 * is ignored; pages short of the head are held in `sync_held` and applied
 * together with the finishing page. */
fun UserStore.apply(answer: ByteArray, to: SyncRequest): SyncOutcome {
    // Decoding runs before the write block, so a reply that fails to decode throws before anything
    // is written.
    val reply = answerJson.decodeFromString(Answer.serializer(), String(answer, Charsets.UTF_8))
    return write {
        class Device(
            val generation: String?,
            val cursor: Long,
            val life: Int,
            val pageSince: Long?,
        )

        val device = db.rows("SELECT generation, cursor, life, page_since FROM device") {
            Device(
                it.stringOrNull("generation"),
                it.long("cursor"),
                it.int("life"),
                it.longOrNull("page_since"),
            )
        }.first()
        val generation = device.generation.orEmpty()
        // Stale: the request was made for another device life or generation.
        if (to.life != device.life || to.generation != generation) return@write SyncOutcome.Ignored
        // Only a resync_required error that names a generation can restart; any other failure is
        // Refused, with "unknown" when the reply names no error.
        if (!reply.ok) {
            val newGeneration = reply.generation
            return@write if (reply.error == "resync_required" && newGeneration != null) {
                if (resync(this, generation, newGeneration)) SyncOutcome.Restarted else SyncOutcome.Ignored
            } else {
                SyncOutcome.Refused(reply.error ?: "unknown")
            }
        }
        val observed = reply.head
        val durable = reply.upto
        // An accepted reply must repeat the request's generation and carry both head and upto.
        if (reply.generation != generation || observed == null || durable == null) return@write SyncOutcome.Ignored

        val touched = Touched()

        // A gap below the local settlement moves the boundary back so the
        // missing events are pushed again, and re-shows what they wrote.
        val expected = reply.results?.firstOrNull { it.status == "gap" }?.expectedSeq
        val local = if (expected != null) {
            // Null when the stream has no events, which skips the gap step.
            db.long("SELECT settled FROM streams WHERE stream = ? AND EXISTS (SELECT 1 FROM events e WHERE e.stream = streams.stream)", to.stream)?.toInt()
        } else {
            null
        }
        if (expected != null && local != null && expected - 1 < local) {
            db.execute("UPDATE streams SET settled = ? WHERE stream = ?", expected - 1, to.stream)
            val unsettled = valueKeys(this, to.stream, expected - 1, local)
            for (key in unsettled.notes.sorted()) showNote(this, key)
            for (key in unsettled.settings.sorted()) showSetting(this, key)
        }
        // Only a response to the device's current position applies.
        val cursor = device.cursor
        val page = device.pageSince
        // A paged reply must match page_since exactly. Otherwise any since at or below the cursor
        // is accepted: with cursor 50, since 40 applies and since 60 is ignored.
        if (page != null) {
            if (to.since != page) return@write SyncOutcome.Ignored
        } else if (to.since > cursor) {
            return@write SyncOutcome.Ignored
        }
        // Words, then notes, then settings; a JSON null value is kept as a Kotlin null, and
        // anything else is kept as its JSON text.
        val values = (reply.words ?: emptyList()).map { Held("word", it.wordId, if (it.state == JSONValue.Null) null else it.state.text, it.rev) } +
            (reply.notes ?: emptyList()).map { Held("note", it.key, if (it.value == JSONValue.Null) null else it.value.text, it.rev) } +
            (reply.settings ?: emptyList()).map { Held("setting", it.key, if (it.value == JSONValue.Null) null else it.value.text, it.rev) }
        // A page short of the head is held and the cursor stays put.
        if (durable < observed) {
            for (message in values) {
                db.execute(
                    "INSERT INTO sync_held (kind, key, value, rev) VALUES (?, ?, ?, ?)",
                    message.kind, message.key, message.value, message.rev,
                )
            }
            db.execute("UPDATE device SET page_since = ?", durable)
            return@write SyncOutcome.MorePages
        }
        // The finishing page merges the held pages in front of its own,
        // earliest first.
        val held = db.query("SELECT kind, key, value, rev FROM sync_held ORDER BY n") {
            Held(it.string(0), it.string(1), it.stringOrNull(2), it.long(3))
        }
        // Held rows and the paged state are cleared before merging, so a page is merged only once.
        db.execute("DELETE FROM sync_held")
        db.execute("UPDATE device SET page_since = NULL")
        // Settlement runs first, so the showNote and showSetting calls below see the new
        // boundaries.
        touched.formUnion(settle(this, reply.streams ?: emptyMap(), reply.heads))
        // adopt compares each entry with the stored base_rev as it goes. When a key repeats, a
        // later entry replaces an earlier one only with a strictly higher rev.
        touched.formUnion(adopt(this, held + values))
        // Each touched word is rebuilt once, in sorted order.
        for (word in touched.words.sorted()) rebuild(word)
        for (key in touched.notes.sorted()) showNote(this, key)
        for (key in touched.settings.sorted()) showSetting(this, key)
        // The cursor only moves forward: head 200 over cursor 150 stores 200, and a lower head
        // leaves the cursor unchanged.
        if (observed > cursor) db.execute("UPDATE device SET cursor = ?", observed)
        SyncOutcome.Applied
    }
}

/** Folds each stream's server-reported progress into its settlement
 * boundary, skipping streams without events. When the server's head id for
 * a stream differs from the local event at that position, the stream's
 * unsettled tail moves to a fresh stream instead. Returns what the newly
 * settled events touched. */
private fun settle(store: UserStore, progress: Map<String, Int>, heads: Map<String, String>?): Touched {
    val touched = Touched()
    var reset = false
    // Streams the progress map does not name are skipped.
    for (stream in store.db.query("SELECT stream FROM streams ORDER BY ordinal") { it.string(0) }) {
        val through = progress[stream] ?: continue
        // count is the stream's highest seq; it is null when the stream has no events, and such
        // streams are skipped below.
        val (settled, count) = store.db.single("SELECT s.settled, (SELECT max(e.seq) FROM events e WHERE e.stream = s.stream) AS count FROM streams s WHERE s.stream = ?", stream) { it.int(0) to it.intOrNull(1) } ?: continue
        // Progress never lowers a boundary: a through at or below settled is ignored.
        if (count == null || through <= settled) continue
        val head = heads?.get(stream)
        // If no local event sits at seq through, the lookup yields null, which never equals a
        // non-null head, so the tail is moved as well.
        if (head != null && store.db.string("SELECT id FROM events WHERE stream = ? AND seq = ?", stream, through) != head) {
            moveUnsettled(store, stream, settled)
            continue
        }
        // The boundary is clamped to local events: through 15 with a highest seq of 12 settles at
        // 12.
        val top = min(through, count)
        touched.formUnion(valueKeys(store, stream, settled, top))
        for ((type, word) in store.db.query("SELECT type, word_id FROM events WHERE stream = ? AND seq > ? AND seq <= ?", stream, settled, top) { it.string(0) to it.stringOrNull(1) }) {
            // Types that EventType does not recognise are skipped.
            val event = EventType(type) ?: continue
            if (event == EventType.progressReset) {
                reset = true
            } else if (event.changesWordState && word != null) {
                touched.words.add(word)
            }
        }
        // Written after the events are read, so the range above still used the old boundary.
        store.db.execute("UPDATE streams SET settled = ? WHERE stream = ?", top, stream)
    }
    if (reset) {
        // A progress reset touches every word with a state.
        touched.words.addAll(store.db.query("SELECT word_id FROM word_states") { it.string(0) })
    }
    return touched
}

/** Collects the note and setting keys written by a stream's events in
 * (after, through]. */
private fun valueKeys(store: UserStore, stream: String, after: Int, through: Int): Touched {
    val touched = Touched()
    // Only note_set and setting_set events are read; the range excludes after and includes
    // through.
    for ((type, word, data) in store.db.query("SELECT type, word_id, data FROM events WHERE stream = ? AND seq > ? AND seq <= ? AND type IN ('note_set', 'setting_set')", stream, after, through) { Triple(it.string(0), it.stringOrNull(1), it.string(2)) }) {
        val json = JSONValue(data)
        if (type == "note_set") {
            val kind = json?.get("kind")?.stringValue
            // Note keys take the form word/kind, the same form that noteParts splits.
            if (word != null && kind != null) touched.notes.add("$word/$kind")
        } else {
            val key = json?.get("key")?.stringValue
            if (key != null) touched.settings.add(key)
        }
    }
    return touched
}

/** Moves a stream's events past [settled] to a fresh stream ordered right
 * after it, renumbered from 1. Nothing moves when there is no such event,
 * unless the stream is the device's current one. */
private fun moveUnsettled(store: UserStore, stream: String, settled: Int) {
    // The tail counts events above the settled boundary.
    val tail = store.db.long("SELECT count(*) FROM events WHERE stream = ? AND seq > ?", stream, settled)?.toInt() ?: 0
    val current = store.db.string("SELECT stream FROM device")
    if (tail > 0 || current == stream) {
        val novo = store.newId()
        // The new stream takes the ordinal right after this one; a missing row counts as ordinal
        // 0.
        val next = (store.db.long("SELECT ordinal FROM streams WHERE stream = ?", stream)?.toInt() ?: 0) + 1
        // Shift the later streams up by one to make room.
        store.db.execute("UPDATE streams SET ordinal = -(ordinal + 1) WHERE ordinal > ?", next - 1)
        // The shift runs through negative values in two statements, so no row takes an ordinal
        // another row still holds. Example: with next 3, ordinals 3 and 4 become -4 and -5, then 4
        // and 5.
        store.db.execute("UPDATE streams SET ordinal = -ordinal WHERE ordinal < 0")
        store.db.execute("INSERT INTO streams (stream, ordinal) VALUES (?, ?)", novo, next)
        // Renumbers from 1: with settled 5, seqs 6 and 7 become 1 and 2 in the new stream, and the
        // old stream keeps only seqs 1 to 5.
        store.db.execute("UPDATE events SET stream = ?, seq = seq - ? WHERE stream = ? AND seq > ?", novo, settled, stream, settled)
        // The device's current stream becomes the new one.
        if (current == stream) store.db.execute("UPDATE device SET stream = ?", novo)
    }
}

/** Installs server values whose revision is newer than the stored base.
 * Words rebuild at once; the touched notes and settings are returned so the
 * caller can re-show them. */
private fun adopt(store: UserStore, claim: List<Held>): Touched {
    val touched = Touched()
    for (m in claim) {
        when (m.kind) {
            "word" -> {
                // A missing row counts as revision 0, so any positive rev installs.
                val held = store.db.long("SELECT base_rev FROM word_states WHERE word_id = ?", m.key) ?: 0L
                if (m.rev > held) {
                    store.db.execute(
                        """
                        INSERT INTO word_states (word_id, base, base_rev) VALUES (?, ?, ?)
                        ON CONFLICT (word_id) DO UPDATE SET base = excluded.base, base_rev = excluded.base_rev
                        """.trimIndent(),
                        m.key, m.value, m.rev,
                    )
                    // Words rebuild here, not through the returned set.
                    store.rebuild(m.key)
                }
            }
            "note" -> {
                // Keys without a '/' are skipped.
                val (word, kind) = noteParts(m.key) ?: continue
                val held = store.db.long("SELECT base_rev FROM notes WHERE word_id = ? AND kind = ?", word, kind) ?: 0L
                if (m.rev > held) {
                    store.db.execute(
                        """
                        INSERT INTO notes (word_id, kind, base, base_rev) VALUES (?, ?, ?, ?)
                        ON CONFLICT (word_id, kind) DO UPDATE SET base = excluded.base, base_rev = excluded.base_rev
                        """.trimIndent(),
                        word, kind, m.value, m.rev,
                    )
                    touched.notes.add(m.key)
                }
            }
            // Any other kind is a setting.
            else -> {
                val held = store.db.long("SELECT base_rev FROM settings WHERE key = ?", m.key) ?: 0L
                if (m.rev > held) {
                    store.db.execute(
                        """
                        INSERT INTO settings (key, base, base_rev) VALUES (?, ?, ?)
                        ON CONFLICT (key) DO UPDATE SET base = excluded.base, base_rev = excluded.base_rev
                        """.trimIndent(),
                        m.key, m.value, m.rev,
                    )
                    touched.settings.add(m.key)
                }
            }
        }
    }
    return touched
}

/**
 * Splits at the last '/': "a/b/c" gives ("a/b", "c"), and a key without a slash gives null.
 */
private fun noteParts(key: String): Pair<String, String>? {
    val at = key.lastIndexOf('/')
    if (at < 0) return null
    return key.substring(0, at) to key.substring(at + 1)
}

/** Shows a note's newest unsettled write, or else its server base. */
private fun showNote(store: UserStore, key: String) {
    val (word, kind) = noteParts(key) ?: return
    // The newest unsettled write across all streams wins: highest ordinal first, then highest seq.
    val writer = store.db.string(
        """
        SELECT e.data FROM events e JOIN streams s ON s.stream = e.stream
        WHERE e.type = 'note_set' AND e.word_id = ? AND json_extract(e.data, '$.kind') = ? AND e.seq > s.settled
        ORDER BY s.ordinal DESC, e.seq DESC LIMIT 1
        """.trimIndent(),
        word, kind,
    )
    val text: String?
    val enabled: Boolean
    if (writer != null) {
        val json = JSONValue(writer)
        // An event's note text is under value, while a server base keeps it under text.
        text = json?.get("value")?.stringValue?.takeIf(String::isNotEmpty)
        // An empty value reads as no note.
        enabled = text != null && json?.get("enabled")?.boolValue != false
    } else {
        val base = store.db.string("SELECT base FROM notes WHERE word_id = ? AND kind = ?", word, kind)
        val json = base?.let { JSONValue(it) }
        text = json?.get("text")?.stringValue
        enabled = text != null && json?.get("enabled")?.boolValue != false
    }
    // Only text and enabled change, so the row's base and base_rev survive.
    store.db.execute(
        """
        INSERT INTO notes (word_id, kind, text, enabled) VALUES (?, ?, ?, ?)
        ON CONFLICT (word_id, kind) DO UPDATE SET text = excluded.text, enabled = excluded.enabled
        """.trimIndent(),
        word, kind, text, enabled,
    )
}

/** Shows a setting's newest unsettled write, or else its server base. */
private fun showSetting(store: UserStore, key: String) {
    val event = store.db.string(
        """
        SELECT e.data FROM events e JOIN streams s ON s.stream = e.stream
        WHERE e.type = 'setting_set' AND json_extract(e.data, '$.key') = ? AND e.seq > s.settled
        ORDER BY s.ordinal DESC, e.seq DESC LIMIT 1
        """.trimIndent(),
        key,
    )
    // A write without a value field stores the text of JSONValue.Null. With no unsettled write the
    // base is used, which may be null.
    val value = if (event != null) {
        (JSONValue(event)?.get("value") ?: JSONValue.Null).text
    } else {
        store.db.string("SELECT base FROM settings WHERE key = ?", key)
    }
    store.db.execute(
        """
        INSERT INTO settings (key, value) VALUES (?, ?)
        ON CONFLICT (key) DO UPDATE SET value = excluded.value
        """.trimIndent(),
        key, value,
    )
}

/** Switches to the server's new generation; false when it is the same one. */
private fun resync(store: UserStore, from: String, to: String): Boolean {
    if (to == from) return false
    // Cursor 0 and a cleared page make the next request fetch from the start under the new
    // generation.
    store.db.execute("UPDATE device SET life = life + 1, generation = ?, cursor = 0, page_since = NULL", to)
    forgetServer(store)
    return true
}

/** Drops everything learned from the server, keeping the local events, and
 * re-shows every word, note and setting from the log alone. */
private fun forgetServer(store: UserStore) {
    store.db.execute("DELETE FROM sync_held")
    // Settled 0 makes every local event unsettled again, so all of them are pushed anew.
    store.db.execute("UPDATE streams SET settled = 0")
    store.db.execute("UPDATE word_states SET base = NULL, base_rev = 0")
    store.db.execute("UPDATE notes SET base = NULL, base_rev = 0")
    store.db.execute("UPDATE settings SET base = NULL, base_rev = 0")
    // Words with a state row and words named by any event, so a word whose base was cleared is
    // still rebuilt.
    val words = store.db.query("SELECT word_id FROM word_states") { it.string(0) }.toSet() +
        store.db.query("SELECT DISTINCT word_id FROM events WHERE word_id IS NOT NULL") { it.string(0) }
    for (word in words.sorted()) store.rebuild(word)
    for ((word, kind) in store.db.query("SELECT word_id, kind FROM notes") { it.string(0) to it.string(1) }) {
        showNote(store, "$word/$kind")
    }
    for (key in store.db.query("SELECT key FROM settings") { it.string(0) }) showSetting(store, key)
}

// --- revert ---

/** Deletes all local events and sync state and starts over on a fresh
 * stream and device life, without an account. Returns the unsettled events
 * that were discarded. */
fun UserStore.discardAndRestart(): List<StoredEvent> = write { discard(this) }

/** Discards only when no event is unsettled; otherwise returns the number of
 * unsettled events and keeps everything. */
fun UserStore.discardIfSettled(): Int? = write {
    // Counts events above their stream's boundary.
    val owed = db.long("SELECT count(*) FROM events e JOIN streams s ON s.stream = e.stream WHERE e.seq > s.settled")?.toInt() ?: 0
    if (owed != 0) {
        owed
    } else {
        discard(this)
        null
    }
}

/** Discards only when there are no events besides setting writes and
 * progress resets; returns whether it did. */
fun UserStore.discardUnlessStudied(): Boolean = write {
    // Counts every event except setting writes and progress resets.
    val studied = db.long("SELECT count(*) FROM events WHERE type NOT IN ('setting_set', 'progress_reset')")?.toInt() ?: 0
    if (studied != 0) {
        false
    } else {
        discard(this)
        true
    }
}

private fun discard(store: UserStore): List<StoredEvent> {
    // Unsettled events are collected before the delete, in push order; rows that UserStore.event
    // cannot read are dropped.
    val events = store.db.rows("SELECT e.* FROM events e JOIN streams s ON s.stream = e.stream WHERE e.seq > s.settled ORDER BY s.ordinal, e.seq") { UserStore.event(it) }.filterNotNull()
    for (table in listOf("events", "streams", "cards", "word_states", "notes", "settings", "sync_held", "daily_stats")) {
        store.db.execute("DELETE FROM $table")
    }
    val stream = store.newId()
    store.db.execute("INSERT INTO streams (stream, ordinal) VALUES (?, 1)", stream)
    // The device_id column is left alone; only the stream, position, life and account reset.
    store.db.execute("UPDATE device SET stream = ?, cursor = 0, page_since = NULL, life = life + 1, account = NULL", stream)
    return events
}

/** Puts the device behind [account]: a new device life from cursor zero,
 * with everything learned from the server forgotten and the local events
 * kept. */
fun UserStore.moveToAccount(account: String) {
    write {
        // Raising life makes any reply still in flight be ignored by apply.
        db.execute("UPDATE device SET life = life + 1, cursor = 0, page_since = NULL, account = ?", account)
        forgetServer(this)
    }
}

fun UserStore.account(): String? = db.string("SELECT account FROM device")

/**
 * Changes only the account, without raising life or moving the cursor, unlike moveToAccount.
 */
fun UserStore.bind(to: String) {
    write {
        db.execute("UPDATE device SET account = ?", to)
    }
}

/**
 * The !! throws when device_id is null.
 */
fun UserStore.deviceId(): String = db.string("SELECT device_id FROM device")!!

fun UserStore.eventCount(): Int = db.long("SELECT count(*) FROM events")?.toInt() ?: 0

/** Events other than setting writes and progress resets. */
fun UserStore.studyEventCount(): Int =
    db.long(
        "SELECT count(*) FROM events WHERE type NOT IN (" +
            "'setting_set', 'progress_reset')",
    )?.toInt() ?: 0

/** A fetch of at most one item from position zero under [generation],
 * pushing no events. */
fun UserStore.probeRequest(now: Instant, generation: String): ByteArray {
    // Reads only the current stream; the device row is not changed, and the generation given here
    // need not be the stored one.
    val status = syncStatus()
    val fields = mapOf<String, JSONValue>(
        "generation" to JSONValue.String(generation),
        "since" to JSONValue.Number(0.0),
        "stream" to JSONValue.String(status.stream),
        "streams" to JSONValue.Array(emptyList()),
        "clientNow" to JSONValue.Number(RulesEngine.milliseconds(now)),
        "events" to JSONValue.Array(emptyList()),
        "limit" to JSONValue.Number(1.0),
    )
    return JSONValue.Object(fields).text.toByteArray()
}

fun UserStore.syncStatus(): SyncStatus = read {
    class Device(
        val stream: String,
        val generation: String?,
        val cursor: Long,
        val pageSince: Long?,
    )

    val device = db.rows("SELECT stream, generation, cursor, page_since FROM device") {
        Device(
            it.string("stream"),
            it.stringOrNull("generation"),
            it.long("cursor"),
            it.longOrNull("page_since"),
        )
    }.first()
    // The settled map covers only streams with events; the pending ids are listed in push order,
    // stream ordinal first.
    SyncStatus(
        device.generation.orEmpty(),
        device.cursor,
        device.stream,
        device.pageSince != null,
        db.query("SELECT s.stream, s.settled FROM streams s WHERE EXISTS (SELECT 1 FROM events e WHERE e.stream = s.stream)") { it.string(0) to it.int(1) }.toMap(),
        db.query("SELECT e.id FROM events e JOIN streams s ON s.stream = e.stream WHERE e.seq > s.settled ORDER BY s.ordinal, e.seq") { it.string(0) },
    )
}

/**
 * The same count that discardIfSettled checks.
 */
fun UserStore.pendingEventCount(): Int = db.long("SELECT count(*) FROM events e JOIN streams s ON s.stream = e.stream WHERE e.seq > s.settled")?.toInt() ?: 0

/**
 * Upper bound on the events one request pushes.
 */
val UserStore.Companion.maxPushEvents: Int get() = 500

/**
 * Upper bound on the streams a request lists.
 */
val UserStore.Companion.maxRequestStreams: Int get() = 32
