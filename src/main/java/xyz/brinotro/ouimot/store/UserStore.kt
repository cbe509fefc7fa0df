/*
 * Keeps a learner's progress in a SQLite database whose events table is an append-only log kept
 * per stream. record and recordCorrected validate an event with check, work out its learning day
 * and pass it to insert inside one write transaction. insert appends the row with the next
 * sequence number of this device's stream and then updates the derived tables. Word events go
 * through rebuild, which replays the word's unsettled events through RulesEngine.rebuildLocal, and
 * then through the private write, which copies the resulting state JSON into word_states and cards
 * so the query methods can filter on plain columns. The constructor must run migrate and create
 * the single device row before anything is recorded, because insert reads that row; restoredCopy
 * uses backup to duplicate schema, rows and counters into memory.
 */
package xyz.brinotro.ouimot.store

import java.io.File
import java.text.BreakIterator
import java.time.Instant
import java.util.TimeZone

import xyz.brinotro.ouimot.core.EventType
import xyz.brinotro.ouimot.core.Grade
import xyz.brinotro.ouimot.core.JSONValue
import xyz.brinotro.ouimot.core.LearningEvent
import xyz.brinotro.ouimot.core.ReviewRecord
import xyz.brinotro.ouimot.core.Track
import xyz.brinotro.ouimot.core.WordState
import xyz.brinotro.ouimot.db.Database
import xyz.brinotro.ouimot.db.Row
import xyz.brinotro.ouimot.rules.RulesEngine

/**
 * The word states, the cards, each word's notes and the settings, kept inside a
 * [Database] and derived from the event log: every change to a word leaves a
 * record there, and the state of the word is rebuilt from those records.
 */
class UserStore private constructor(
    internal val db: Database,
    internal val rules: RulesEngine,
    private val contentVersion: () -> String,
    internal val newId: () -> String,
) : AutoCloseable {

    /**
     * Opens the file, or an in-memory database when file is null, and brings the schema to the
     * newest migration. On first open it also writes the device row and registers that device's
     * stream with ordinal 1, taking both ids from newId. Any failure closes the database before
     * rethrowing, so a half-built store is not left open.
     */
    constructor(
        file: File?,
        rules: RulesEngine,
        contentVersion: () -> String,
        newId: () -> String = { UUIDv7.make() },
    ) : this(openDatabase(file), rules, contentVersion, newId) {
        try {
            migrate(db, null)
            write {
                // Only a database without a device row gets one, so reopening an existing file
                // keeps its device id and stream.
                if (db.long("SELECT count(*) FROM device") == 0L) {
                    val (stream, device) = newId() to newId()
                    db.execute("INSERT INTO device (id, device_id, stream) VALUES (1, ?, ?)", device, stream)
                    // The stream needs its own streams row because events.stream references
                    // streams and foreign keys are on.
                    db.execute("INSERT INTO streams (stream, ordinal) VALUES (?, 1)", stream)
                }
            }
        } catch (failure: Throwable) {
            db.close()
            throw failure
        }
    }

    /**
     * A copy made by restoredCopy owns a separate database and has to be closed on its own.
     */
    override fun close() = db.close()

    /**
     * An in-memory copy of this store's database, using [newId] in place of this
     * store's id source when one is given.
     */
    internal fun restoredCopy(newId: (() -> String)? = null): UserStore {
        // Any failure while the copy is being filled closes the partly filled copy before
        // rethrowing.
        val copy = Database.inMemory()
        try {
            // Keys are not checked while the tables are filled one after another.
            copy.executeScript("PRAGMA foreign_keys = OFF")
            backup(db, copy)
            // Key checks are switched back on for the copy's later writes, matching what
            // openDatabase does for the stores it opens.
            copy.executeScript("PRAGMA foreign_keys = ON")
        } catch (failure: Throwable) {
            copy.close()
            throw failure
        }
        // This goes through the private constructor, so neither migrate nor the device setup runs
        // again: the schema, migration records, device row and streams come from backup. The copy
        // keeps rules and contentVersion, and only the id source can be replaced.
        return UserStore(copy, rules, contentVersion, newId ?: this.newId)
    }

    /**
     * read and write both run the block in one database transaction. The two names only mark
     * intent; write is also the name of the private method that stores a rebuilt state.
     */
    internal fun <Result> read(block: () -> Result): Result = db.transaction(block)

    internal fun <Result> write(block: () -> Result): Result = db.transaction(block)

    /**
     * check runs before the transaction opens, so an event it rejects with StoreError writes
     * nothing. The instant is turned into milliseconds and a learning day for the given time zone
     * only once, and both values feed the stored row and the day's statistics.
     */
    fun record(event: LearningEvent, at: Instant, timeZone: TimeZone = TimeZone.getDefault()): StoredEvent {
        check(event)
        val milliseconds = RulesEngine.milliseconds(at)
        val day = rules.learningDay(milliseconds, timeZone)
        return write { insert(event, milliseconds, day) }
    }

    /**
     * Stores a review and then a correction with Grade.good whose target is that review's id. Both
     * are written in one transaction with the same time and day, and both stored events are
     * returned in that order.
     */
    fun recordCorrected(
        wordId: String,
        review: ReviewRecord,
        at: Instant,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): List<StoredEvent> {
        val event = LearningEvent.Review(wordId, review)
        check(event)
        val milliseconds = RulesEngine.milliseconds(at)
        val day = rules.learningDay(milliseconds, timeZone)
        return write {
            val original = insert(event, milliseconds, day)
            // The correction is inserted after the review, so it gets the next sequence number and
            // rebuild already sees the review when it replays the correction.
            listOf(original, insert(LearningEvent.Correction(wordId, original.id, Grade.good), milliseconds, day))
        }
    }

    /**
     * Callers run this inside write, so reading max(seq) and inserting the new row happen within
     * one transaction.
     */
    private fun insert(event: LearningEvent, occurredAt: Long, day: Int): StoredEvent {
        val id = newId()
        // The constructor creates the device row and backup copies it, so the assertion holds for
        // every store this class builds.
        val (device, stream) = db.single("SELECT device_id, stream FROM device") { it.string(0) to it.string(1) }!!
        // Gives the next sequence number in the stream. An empty stream has a NULL max, giving 0 +
        // 1 = 1; a stream holding seqs 1 to 4 gives 5.
        val sequence = (db.long("SELECT max(seq) FROM events WHERE stream = ?", stream)?.toInt() ?: 0) + 1
        // The payload is wrapped in a JSON object once, and its text is what the data column
        // stores, so the returned StoredEvent matches the row.
        val stored = StoredEvent(id, stream, sequence, event.type, event.wordId, occurredAt, day, JSONValue.Object(event.payload))
        // schema_v is always 1, and content_version is read fresh for every event.
        db.execute(
            "INSERT INTO events (stream, seq, id, device_id, type, word_id, occurred_at, day, schema_v, content_version, data)\n" +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)",
            stream, sequence, id, device, event.type.rawValue, event.wordId, occurredAt, day, contentVersion(), stored.data.text,
        )
        // After the log row, the derived tables are updated in the same transaction. Each event
        // type has its own branch here.
        when (event) {
            // A reset deletes all cards, removes the daily statistics, and deletes every word row
            // without a server base. Notes and settings stay as they are.
            LearningEvent.Reset -> {
                db.execute("DELETE FROM cards")
                // Words with a base received from the server keep their row.
                db.execute("DELETE FROM word_states WHERE base_rev = 0")
                // No WHERE clause is needed, since after the delete above only rows with base_rev
                // above zero remain.
                db.execute("UPDATE word_states SET state = NULL, introduced_day = 0, last_seen_day = 0, known = 0")
                db.execute("DELETE FROM daily_stats")
            }

            is LearningEvent.Note -> {
                // An empty text counts as no note: it is stored as NULL, enabled is then stored
                // false, and note() skips such rows.
                val text = event.text?.ifEmpty { null }
                // The upsert keeps one row per word and kind, so a later note replaces the earlier
                // one, while base and base_rev are left untouched.
                db.execute(
                    "INSERT INTO notes (word_id, kind, text, enabled) VALUES (?, ?, ?, ?)\n" +
                        "ON CONFLICT (word_id, kind) DO UPDATE SET text = excluded.text, enabled = excluded.enabled",
                    event.wordId, event.kind, text, text != null && event.enabled,
                )
            }

            is LearningEvent.Setting -> db.execute(
                "INSERT INTO settings (key, value) VALUES (?, ?)\n" +
                    "ON CONFLICT (key) DO UPDATE SET value = excluded.value",
                event.key, event.value.text,
            )

            is LearningEvent.Review -> {
                // rebuild reads the log, so it already sees the review inserted above before the
                // day's statistics are counted.
                rebuild(event.wordId)
                // Study time is clamped to 0..120000 ms per review. A tookMs of 300000 adds
                // 120000, and a missing or negative value adds 0.
                db.execute(
                    "INSERT INTO daily_stats (day, reviews, study_ms) VALUES (?, 1, ?)\n" +
                        "ON CONFLICT (day) DO UPDATE SET reviews = reviews + 1, study_ms = study_ms + excluded.study_ms",
                    day, (event.record.tookMs ?: 0).coerceIn(0, 120_000),
                )
            }

            is LearningEvent.Introduced -> {
                // The first introduction of a day creates that day's row with new_words 1, and
                // each later one adds 1.
                rebuild(event.wordId)
                db.execute(
                    "INSERT INTO daily_stats (day, new_words) VALUES (?, 1)\n" +
                        "ON CONFLICT (day) DO UPDATE SET new_words = new_words + 1",
                    day,
                )
            }

            is LearningEvent.Correction -> rebuild(event.wordId)
            is LearningEvent.Exposure -> rebuild(event.wordId)
            is LearningEvent.Known -> rebuild(event.wordId)
        }
        return stored
    }

    /**
     * Rebuilds the state of a word from its events that the server has not
     * settled since the last reset, on top of the base received from the server
     * when there was no such reset.
     */
    internal fun rebuild(wordId: String) {
        // Finds the newest reset the server has not yet settled, across all streams: streams sort
        // by ordinal and, within one stream, by seq. With no such reset, after is null and the
        // whole unsettled history of the word is replayed.
        val after = db.single(
            "SELECT s.ordinal, e.seq FROM events e JOIN streams s ON s.stream = e.stream\n" +
                "WHERE e.type = 'progress_reset' AND e.seq > s.settled\n" +
                "ORDER BY s.ordinal DESC, e.seq DESC LIMIT 1",
        ) { it.intOrNull(0) to it.intOrNull(1) }
        // With no reset both values are null, which makes the ':ordinal IS NULL' branch below
        // accept every event. SQLite gives each distinct named parameter one index in order of
        // first appearance, so the three arguments bind to :word, :ordinal and :seq. For example,
        // a reset at ordinal 2, seq 7 keeps events from streams 3 and later, plus stream 2 events
        // after seq 7.
        val (ordinal, resetSeq) = after?.let { it.first to it.second } ?: (null as Int?) to null
        // The word's events after the reset, as a JSON array.
        val eventsJSON = "[" + db.rows(
            "SELECT e.id, e.stream, e.seq, e.type, e.word_id, e.occurred_at, e.day, e.data\n" +
                "FROM events e JOIN streams s ON s.stream = e.stream\n" +
                "WHERE e.word_id = :word AND e.seq > s.settled\n" +
                "  AND e.type IN ('review', 'review_correction', 'exposure', 'word_introduced', 'word_known_set')\n" +
                "  AND (:ordinal IS NULL OR s.ordinal > :ordinal OR (s.ordinal = :ordinal AND e.seq > :seq))\n" +
                "ORDER BY s.ordinal, e.seq",
            wordId, ordinal, resetSeq,
        ) {
            // Each row becomes a JSON object built from its columns. The data column already holds
            // JSON text, so the object's text is cut before its closing brace and the stored data
            // is spliced in, unparsed, as the data field.
            EventRow(
                it.string("id"),
                it.string("stream"),
                it.int("seq"),
                it.string("type"),
                it.string("word_id"),
                it.long("occurred_at"),
                it.int("day"),
                it.string("data"),
            )
        }.joinToString(",") { row ->
            JSONValue.Object(
                mapOf(
                    "id" to JSONValue.String(row.id),
                    "stream" to JSONValue.String(row.stream),
                    "seq" to JSONValue.Number(row.seq.toDouble()),
                    "type" to JSONValue.String(row.type),
                    "wordId" to JSONValue.String(row.wordId),
                    "occurredAt" to JSONValue.Number(row.occurredAt.toDouble()),
                    "day" to JSONValue.Number(row.day.toDouble()),
                ),
            ).text.dropLast(1) + ",\"data\":" + row.data + "}"
        } + "]"
        // A base_rev above zero marks a base received from the server. That flag later decides
        // whether an empty result blanks the row or deletes it.
        val stored = db.single("SELECT base, base_rev FROM word_states WHERE word_id = ?", wordId) {
            it.stringOrNull(0) to it.longOrNull(1)
        }
        // After a reset the rebuild starts without the base.
        val base = if (after == null) stored?.first else null
        // rebuildLocal gets the base, or null, and the events array; write treats a null result as
        // a word with no state.
        val rebuilt = rules.rebuildLocal(base, eventsJSON)
        write(wordId, rebuilt, revision = (stored?.second ?: 0L) > 0L)
    }

    /**
     * Replaces the derived rows of one word. Cards are always deleted first and then reinserted
     * from the new state, so a track that disappeared from the state leaves no old card behind.
     */
    private fun write(wordId: String, state: String?, revision: Boolean) {
        db.execute("DELETE FROM cards WHERE word_id = ?", wordId)
        if (state == null) {
            // With a server base the row has to stay, so only the state and the copied columns are
            // cleared.
            if (revision) {
                // The row keeps the base received from the server.
                db.execute(
                    "UPDATE word_states SET state = NULL, introduced_day = 0, last_seen_day = 0, known = 0 WHERE word_id = ?",
                    wordId,
                )
            } else {
                // Without a server base nothing in the row is kept, so the whole row is deleted.
                db.execute("DELETE FROM word_states WHERE word_id = ?", wordId)
            }
            return
        }
        // The queried columns are taken from the decoded state, so they match the stored JSON.
        val decoded = WordState(state)
        // The upsert changes only state and the copied columns, so base and base_rev survive. The
        // word row is written before its cards because cards.word_id references word_states and
        // foreign keys are on.
        db.execute(
            "INSERT INTO word_states (word_id, state, introduced_day, last_seen_day, known) VALUES (?, ?, ?, ?, ?)\n" +
                "ON CONFLICT (word_id) DO UPDATE SET state = excluded.state, introduced_day = excluded.introduced_day,\n" +
                "  last_seen_day = excluded.last_seen_day, known = excluded.known",
            wordId, state, decoded.introducedDay, decoded.lastSeenDay, decoded.known,
        )
        // Writes one cards row per track in the state. A card without FSRS data stores a stability
        // of 0.0 because the column is NOT NULL.
        for ((track, card) in decoded.tracks) {
            db.execute(
                "INSERT INTO cards (word_id, track, due_day, due_at, last_review_day, graduated, stability, interval_days, attempts, lapses, needs_practice, placed)\n" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                wordId, track, card.dueDay, card.dueAt, card.lastReviewDay, card.isGraduated,
                card.fsrs?.stability ?: 0.0, card.intervalDays, card.attempts, card.lapses, card.needsPractice, card.placed,
            )
        }
    }

    /**
     * Rows kept only for their server base have a NULL state, so they read as no state here.
     */
    fun state(of: String): WordState? = db.string("SELECT state FROM word_states WHERE word_id = ? AND state IS NOT NULL", of)?.let { WordState(it) }

    /** The JSON of a word's state. */
    fun stateJSON(of: String): String? = db.string("SELECT state FROM word_states WHERE word_id = ? AND state IS NOT NULL", of)

    /**
     * An empty list returns at once without a query. Ids without a state are simply absent from
     * the map.
     */
    fun states(of: List<String>): Map<String, WordState> {
        if (of.isEmpty()) return emptyMap()
        // databaseQuestionMarks(of.size) supplies the placeholders that the spread ids fill.
        return db.query(
            "SELECT word_id, state FROM word_states WHERE state IS NOT NULL AND word_id IN (" +
                databaseQuestionMarks(of.size) + ")",
            *of.toTypedArray(),
        ) { it.string(0) to WordState(it.string(1)) }.toMap()
    }

    /** Words with a state and a card due between day 1 and [today], or due at a set time. */
    fun wordsPossiblyDue(today: Int): List<StoredWordState> =
        db.query("SELECT w.word_id, w.state FROM word_states w\n" +
            "WHERE w.state IS NOT NULL\n" +
            "  AND EXISTS (SELECT 1 FROM cards c WHERE c.word_id = w.word_id AND ((c.due_day BETWEEN 1 AND ?) OR c.due_at > 0))\n" +
            "ORDER BY w.word_id", today) { StoredWordState(it.string(0), it.string(1)) }

    /** Words with a state that have been introduced, marked known or hold a card. */
    fun wordIdsStarted(): Set<String> =
        db.query("SELECT w.word_id FROM word_states w\n" +
            "WHERE w.state IS NOT NULL\n" +
            "  AND (w.introduced_day > 0 OR w.known = 1 OR EXISTS (SELECT 1 FROM cards c WHERE c.word_id = w.word_id))") { it.string(0) }.toSet()

    /** How many words hold a card. */
    fun studiedWordCount(): Int = db.long("SELECT count(DISTINCT word_id) FROM cards")?.toInt() ?: 0

    /** Words whose current state is not empty. */
    internal fun wordIdsWithState(): Set<String> =
        db.query("SELECT word_id FROM word_states WHERE state IS NOT NULL") { it.string(0) }.toSet()

    /** The words with a state, sorted, for tests. */
    fun wordIdsWithStateForTests(): List<String> = wordIdsWithState().sorted()

    /** A copy of this store, for tests. */
    fun restoredCopyForTests(): UserStore = restoredCopy()

    /** Words introduced on a day, oldest addition first. */
    fun wordIdsIntroduced(on: Int): List<String> =
        db.query("SELECT w.word_id FROM word_states w\n" +
            "WHERE w.introduced_day = ?\n" +
            "ORDER BY (SELECT min(e.occurred_at) FROM events e WHERE e.word_id = w.word_id AND e.type = 'word_introduced'), w.word_id", on) {
            // Words introduced on the same day are ordered by the time of their earliest
            // word_introduced event, with the word id breaking ties. A word without such an event
            // has a NULL time, which SQLite sorts first.
            it.string(
                0,
            )
        }

    /**
     * Introduced words, not known, that have neither a recognition card nor a
     * placed and graduated writing card, in order of introduction.
     */
    fun wordIdsAwaitingFirstQuestion(): List<String> =
        db.query("SELECT w.word_id FROM word_states w\n" +
            "WHERE w.introduced_day > 0 AND w.known = 0 AND w.state IS NOT NULL\n" +
            "  AND NOT EXISTS (SELECT 1 FROM cards c WHERE c.word_id = w.word_id AND c.track = 'recognition')\n" +
            "  AND NOT EXISTS (SELECT 1 FROM cards c WHERE c.word_id = w.word_id AND c.track = 'writing' AND c.placed = 1 AND c.graduated = 1)\n" +
            "ORDER BY w.introduced_day, w.word_id") { it.string(0) }

    /**
     * Words with no [track] card yet whose [after] card has graduated with an
     * interval of at least [minimumInterval] days (and, with [verifiedOnly], is
     * placed): with a state, not known, last seen before [today], at most [limit]
     * of them in order of introduction. [among] limits the words to the given
     * ones; [excluding] leaves the given ones out.
     */
    fun wordIdsReadyToStart(
        track: Track,
        after: Track,
        minimumInterval: Int = 0,
        verifiedOnly: Boolean = false,
        today: Int,
        among: List<String>? = null,
        excluding: Set<String> = emptySet(),
        limit: Int,
    ): List<String> {
        // A non-null but empty among list admits no word, and a limit of zero or below asks for
        // none, so the query is skipped in both cases.
        if (among != null && among.isEmpty()) return emptyList()
        if (limit <= 0) return emptyList()
        // Bound values follow placeholder order: after, minimumInterval, today and track for the
        // fixed part, then the among ids, the excluding ids and the limit, matching the clauses
        // appended below.
        val arguments = mutableListOf<Any?>(after.rawValue, minimumInterval, today, track.rawValue)
        // The two texts differ only in the final 'a.placed = 1' condition. For example, track
        // 'writing' after 'recognition' with minimumInterval 7 and today 30 picks words whose
        // graduated recognition card has interval_days of at least 7, that were last seen on day
        // 29 or earlier, and that have no writing card.
        var sql = if (verifiedOnly) {
            "SELECT w.word_id FROM word_states w\n" +
                "JOIN cards a ON a.word_id = w.word_id AND a.track = ? AND a.graduated = 1 AND a.interval_days >= ?\n" +
                "WHERE w.state IS NOT NULL AND w.known = 0 AND w.last_seen_day < ?\n" +
                "  AND NOT EXISTS (SELECT 1 FROM cards c WHERE c.word_id = w.word_id AND c.track = ?) AND a.placed = 1"
        } else {
            "SELECT w.word_id FROM word_states w\n" +
                "JOIN cards a ON a.word_id = w.word_id AND a.track = ? AND a.graduated = 1 AND a.interval_days >= ?\n" +
                "WHERE w.state IS NOT NULL AND w.known = 0 AND w.last_seen_day < ?\n" +
                "  AND NOT EXISTS (SELECT 1 FROM cards c WHERE c.word_id = w.word_id AND c.track = ?)"
        }
        if (among != null) {
            sql += " AND w.word_id IN (${databaseQuestionMarks(among.size)})"
            arguments.addAll(among)
        }
        if (excluding.isNotEmpty()) {
            sql += " AND w.word_id NOT IN (${databaseQuestionMarks(excluding.size)})"
            // Sorting the set fixes the order of the bound values, so equal arguments always bind
            // the same sequence.
            arguments.addAll(excluding.sorted())
        }
        sql += " ORDER BY w.introduced_day, w.word_id LIMIT ?"
        arguments.add(limit)
        return db.query(sql, *arguments.toTypedArray()) { it.string(0) }
    }

    /** A word with nothing due by a given day, with the track of its earliest due card. */
    data class CardDueAfter(val wordId: String, val track: Track)

    /**
     * Graduated words with nothing due by [day], last seen before [notSeenSince],
     * in order of their earliest due day; a card whose track is unknown is left out.
     */
    fun cardsDueAfter(day: Int, notSeenSince: Int, limit: Int): List<CardDueAfter> =
        db.query("SELECT c.word_id, c.track, min(c.due_day) FROM cards c JOIN word_states w ON w.word_id = c.word_id\n" +
            "WHERE c.graduated = 1 AND c.due_day > ? AND w.last_seen_day < ?\n" +
            "  AND NOT EXISTS (SELECT 1 FROM cards d WHERE d.word_id = c.word_id AND d.due_day BETWEEN 1 AND ?)\n" +
            "GROUP BY c.word_id ORDER BY min(c.due_day), c.word_id LIMIT ?", day, notSeenSince, day, limit) {
            /**
             * SQLite takes the bare c.track from the row that yields min(c.due_day), so the track
             * is that of the word's earliest due card. Unknown tracks are dropped after the LIMIT,
             * so the list can be shorter than limit.
             */
            it.string(0) to it.string(1)
        }.mapNotNull { (word, track) -> Track(track)?.let { CardDueAfter(word, it) } }

    /**
     * How many graduated words have nothing due by [day], when given only those
     * last seen before [notSeenSince] or last seen on [seenOn].
     */
    fun countOfWordsDueAfter(day: Int, notSeenSince: Int? = null, seenOn: Int? = null): Int =
        db.long(
            "SELECT count(DISTINCT c.word_id) FROM cards c JOIN word_states w ON w.word_id = c.word_id\n" +
                "WHERE c.graduated = 1 AND c.due_day > ?\n" +
                "  AND (? IS NULL OR w.last_seen_day < ?) AND (? IS NULL OR w.last_seen_day = ?)\n" +
                "  AND NOT EXISTS (SELECT 1 FROM cards d WHERE d.word_id = c.word_id AND d.due_day BETWEEN 1 AND ?)",
            day, notSeenSince, notSeenSince, seenOn, seenOn, day,
        )?.toInt() ?: 0

    /** How many words introduced before day [on] were reviewed on [track] for the first time on that day. */
    fun countOfTracksStarted(track: Track, on: Int): Int =
        db.long(
            "SELECT count(*) FROM (\n" +
                "  SELECT e.word_id FROM events e JOIN word_states w ON w.word_id = e.word_id\n" +
                "  WHERE e.type = 'review' AND e.day = :today AND json_extract(e.data, '\$.track') = :track\n" +
                "    AND w.introduced_day < :today\n" +
                "  GROUP BY e.word_id\n" +
                "  HAVING NOT EXISTS (\n" +
                "    SELECT 1 FROM events p\n" +
                "    WHERE p.word_id = e.word_id AND p.type = 'review' AND p.day < :today AND json_extract(p.data, '\$.track') = :track)\n" +
                ")",
            on, track.rawValue,
        )?.toInt() ?: 0

    /** How many card answers on day [on] were given on words introduced on that day. */
    fun answerCountOnWordsIntroduced(on: Int): Int =
        db.long(
            "SELECT count(*) FROM events e JOIN word_states w ON w.word_id = e.word_id\n" +
                "WHERE e.type = 'review' AND e.day = :day AND w.introduced_day = :day",
            on,
        )?.toInt() ?: 0

    /** Words with a card that needs practice. */
    fun wordIdsNeedingPractice(): List<String> =
        db.query("SELECT DISTINCT word_id FROM cards WHERE needs_practice = 1 ORDER BY word_id") { it.string(0) }

    data class GraduatedCard(val wordId: String, val stability: Double, val lastReviewDay: Int)

    /**
     * Returns only graduated cards of the given track, sorted by word id. Stability is the copied
     * column, so it is 0.0 for a card stored without FSRS data.
     */
    fun graduatedCards(on: Track): List<GraduatedCard> =
        db.query(
            "SELECT word_id, stability, last_review_day FROM cards WHERE track = ? AND graduated = 1 ORDER BY word_id",
            on.rawValue,
        ) { GraduatedCard(it.string(0), it.double(1), it.int(2)) }

    /** What is due on each day, counted by word. */
    fun dueCounts(from: Int, through: Int): Map<Int, Int> =
        db.query(
            "SELECT due_day, count(DISTINCT word_id) AS n FROM cards WHERE due_day BETWEEN ? AND ? GROUP BY due_day",
            from, through,
        ) { it.int(0) to it.int(1) }.toMap()

    data class DayStats(val day: Int, val reviews: Int, val newWords: Int, val studyMs: Int)

    /**
     * Days without a daily_stats row are missing from the list, and a reset empties the table.
     */
    fun stats(from: Int, through: Int): List<DayStats> =
        db.rows("SELECT * FROM daily_stats WHERE day BETWEEN ? AND ? ORDER BY day", from, through) {
            // Columns are read by name because the query selects every column.
            DayStats(it.int("day"), it.int("reviews"), it.int("new_words"), it.int("study_ms"))
        }

    /**
     * Only a row with text counts; a note stored with empty text, which insert turns into NULL,
     * reads as null.
     */
    fun note(wordId: String, kind: String): Note? =
        db.single(
            "SELECT text, enabled FROM notes WHERE word_id = ? AND kind = ? AND text IS NOT NULL",
            wordId,
            kind,
        ) { Note(wordId, kind, it.string(0), it.bool(1)) }

    /**
     * A stored value that does not parse, or that parses to JSON null, reads as no setting.
     */
    fun setting(key: String): JSONValue? = db.string("SELECT value FROM settings WHERE key = ? AND value IS NOT NULL", key)?.let { JSONValue(it) }?.takeIf { it != JSONValue.Null }

    /** The settings whose key starts with [withPrefix], by key. */
    fun settings(withPrefix: String): Map<String, JSONValue> =
        db.query("SELECT key, value FROM settings WHERE value IS NOT NULL AND substr(key, 1, ?) = ?", characterCount(withPrefix), withPrefix) {
            // The prefix is compared with the first characterCount(withPrefix) characters of each
            // key. Values that fail to parse or are JSON null are dropped from the map.
            it.string(
                0,
            ) to it.string(1)
        }.mapNotNull { (key, value) -> JSONValue(value)?.takeIf { it != JSONValue.Null }?.let { key to it } }.toMap()

    // A word's events, newest first; events that cannot be read are left out.
    fun events(ofWord: String, limit: Int = 50): List<StoredEvent> =
        db.rows(
            "SELECT e.* FROM events e JOIN streams s ON s.stream = e.stream\n" +
                "WHERE e.word_id = ? ORDER BY s.ordinal DESC, e.seq DESC LIMIT ?",
            ofWord,
            limit,
        ) {
            // Rows that event() cannot read are dropped after the LIMIT, so fewer than limit
            // events may come back.
            event(it)
        }.filterNotNull()

    /**
     * Carries the columns of one event into rebuild's JSON text; data stays raw text.
     */
    private class EventRow(
        val id: String,
        val stream: String,
        val seq: Int,
        val type: String,
        val wordId: String,
        val occurredAt: Long,
        val day: Int,
        val data: String,
    )

    /** A typed answer that was judged different from the expected one. */
    data class MistypedAnswer(val wordId: String, val input: String)

    /**
     * Reviews whose typed answer was judged different, in log order, leaving out
     * cloze questions, empty input and reviews that already have a correction.
     */
    fun mistypedAnswers(): List<MistypedAnswer> = read {
        // Collects the ids of reviews that already have a correction, taken from each correction's
        // target field. A correction whose data does not parse or has no target adds nothing. Both
        // queries run in the same read transaction, so they see the same log.
        val corrected = db.query("SELECT data FROM events WHERE type = 'review_correction'") { it.string(0) }
            .mapNotNull { raw -> JSONValue(raw)?.get("target")?.stringValue }
            .toSet()
        // LIKE '%different%' is only a cheap text filter; the parsed match field is checked again
        // below, so a review that mentions the word elsewhere is not taken.
        db.query(
            "SELECT e.id, e.word_id, e.data FROM events e JOIN streams s ON s.stream = e.stream\n" +
                "WHERE e.type = 'review' AND e.word_id IS NOT NULL AND e.data LIKE '%different%'\n" +
                "ORDER BY s.ordinal, e.seq",
        ) { Triple(it.string(0), it.string(1), it.string(2)) }
            .mapNotNull { (id, wordId, raw) ->
                if (id in corrected) return@mapNotNull null
                val data = JSONValue(raw) ?: return@mapNotNull null
                // Any data holding a cloze field is skipped, whatever that field's value.
                if (data["match"]?.stringValue != "different" || data["cloze"] != null) return@mapNotNull null
                // An empty input is treated like a missing one.
                val typed = data["input"]?.stringValue?.ifEmpty { null } ?: return@mapNotNull null
                MistypedAnswer(wordId, typed)
            }
    }

    /** Every event that can be read, in log order. */
    fun allEvents(): List<StoredEvent> =
        db.rows("SELECT e.* FROM events e JOIN streams s ON s.stream = e.stream ORDER BY s.ordinal, e.seq") {
            // Unreadable events are dropped, so the list can be shorter than the events table.
            event(it)
        }.filterNotNull()

    companion object {
        // An id is one letter or digit followed by up to 63 letters, digits, dots, underscores,
        // colons or hyphens, so 1 to 64 characters.
        private val plainIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,63}\\z")
        // A note kind is 1 to 20 lowercase ASCII letters.
        private val noteKindPattern = Regex("^[a-z]{1,20}\\z")
        // A setting key is a letter followed by up to 63 letters, digits, underscores, dots or
        // hyphens.
        private val settingKeyPattern = Regex("^[A-Za-z][A-Za-z0-9_.-]{0,63}\\z")

        // Foreign keys are switched on for every connection this opens; run and restoredCopy
        // switch them off only around their own work.
        private fun openDatabase(file: File?): Database {
            val database = if (file == null) {
                Database.inMemory()
            } else {
                Database.open(file.path)
            }
            try {
                database.executeScript("PRAGMA foreign_keys = ON")
                return database
            } catch (failure: Throwable) {
                database.close()
                throw failure
            }
        }

        // Builds a StoredEvent from a row selected with e.*. It returns null when the type is not
        // a known EventType or the data is not JSON, and events() and allEvents() drop those
        // nulls.
        internal fun event(from: NamedRow): StoredEvent? {
            val type = EventType(from.string("type"))
                ?: return null
            // An event whose type or data cannot be read is left out.
            val data = JSONValue(from.string("data"))
                ?: return null
            return StoredEvent(
                from.string("id"),
                from.string("stream"),
                from.int("seq"),
                type,
                from.stringOrNull("word_id"),
                from.long("occurred_at"),
                from.int("day"),
                data,
            )
        }

        // The pattern is anchored at both ends, so containsMatchIn tests the whole string.
        private fun checkPlainId(s: String) = plainIdPattern.containsMatchIn(s)

        // Throws StoreError for the first rule the event breaks. The rules cover a word id that is
        // not plain, a bad note kind, a note over 1,000 characters, a bad setting key, a
        // correction target that is not plain, more than 4,096 characters of encoded payload, and
        // a NUL anywhere in the payload.
        private fun check(event: LearningEvent) {
            event.wordId?.let {
                if (!checkPlainId(it)) throw StoreError("not a word id")
            }
            when (event) {
                is LearningEvent.Note -> {
                    if (!event.kind.contains(noteKindPattern)) throw StoreError("not a kind of note")
                    // Length counts UTF-16 code units, and a missing text counts as 0.
                    if ((event.text ?: "").length > 1000) throw StoreError("a note holds at most 1,000 characters")
                }

                is LearningEvent.Setting -> if (!event.key.contains(settingKeyPattern)) throw StoreError("not a setting key")
                is LearningEvent.Correction -> if (!checkPlainId(event.target)) throw StoreError("not an event id")
                is LearningEvent.Review,
                is LearningEvent.Exposure,
                is LearningEvent.Introduced,
                is LearningEvent.Known,
                LearningEvent.Reset,
                -> Unit
            }
            val encoded = JSONValue.Object(event.payload)
            // The limit applies to the encoded JSON text, escapes included, not to the raw values.
            if (encoded.text.length > 4_096) throw StoreError("too much data in one event")
            // The values are searched only when the encoded text shows an escaped NUL.
            if ("\\u0000" in encoded.text && event.payload.values.any { holdsNul(it) }) {
                throw StoreError("text with a NUL character")
            }
        }

        /** Whether the value, or any key inside it, holds the NUL character. */
        private fun holdsNul(value: JSONValue): Boolean = when (value) {
            is JSONValue.String -> '\u0000' in value.value
            is JSONValue.Array -> value.value.any { holdsNul(it) }
            is JSONValue.Object -> value.value.any { (key, item) -> '\u0000' in key || holdsNul(item) }
            // Numbers, booleans and null hold no text, so they cannot carry a NUL.
            JSONValue.Null, is JSONValue.Bool, is JSONValue.Number -> false
        }

        // Steps are applied in list order, and each identifier is stored in grdb_migrations once
        // its script has run. A new step therefore goes at the end with a new identifier, and an
        // edited step would not rerun on databases that already recorded it.
        private val migrations: List<Pair<String, (Database) -> Unit>> =
            listOf(
                "1" to { db ->
                    db.executeScript(
                        "-- One row: who this device is in the sync protocol and how far it has synced.\n" +
                            "CREATE TABLE device (\n" +
                            "  id INTEGER PRIMARY KEY CHECK (id = 1),\n" +
                            "  device_id TEXT NOT NULL,\n" +
                            "  stream TEXT NOT NULL,\n" +
                            "  generation TEXT,\n" +
                            "  cursor INTEGER NOT NULL DEFAULT 0,\n" +
                            "  life INTEGER NOT NULL DEFAULT 0\n" +
                            ");\n" +
                            "-- A stream is one unbroken run of this device's own records. `settled` is how\n" +
                            "-- many of its events the server has processed.\n" +
                            "CREATE TABLE streams (\n" +
                            "  stream TEXT PRIMARY KEY,\n" +
                            "  ordinal INTEGER NOT NULL UNIQUE,\n" +
                            "  settled INTEGER NOT NULL DEFAULT 0\n" +
                            ") WITHOUT ROWID;\n" +
                            "-- Append-only. Columns are the fields of an event in the sync protocol.\n" +
                            "CREATE TABLE events (\n" +
                            "  stream TEXT NOT NULL REFERENCES streams (stream),\n" +
                            "  seq INTEGER NOT NULL,\n" +
                            "  id TEXT NOT NULL UNIQUE,\n" +
                            "  device_id TEXT NOT NULL,\n" +
                            "  type TEXT NOT NULL,\n" +
                            "  word_id TEXT,\n" +
                            "  occurred_at INTEGER NOT NULL,\n" +
                            "  day INTEGER NOT NULL,\n" +
                            "  schema_v INTEGER NOT NULL,\n" +
                            "  content_version TEXT NOT NULL,\n" +
                            "  data TEXT NOT NULL,\n" +
                            "  PRIMARY KEY (stream, seq)\n" +
                            ") WITHOUT ROWID;\n" +
                            "CREATE INDEX events_by_word ON events (word_id, stream, seq) WHERE word_id IS NOT NULL;\n" +
                            "CREATE INDEX events_resets ON events (stream, seq) WHERE type = 'progress_reset';\n" +
                            "CREATE INDEX events_by_day ON events (type, day);\n" +
                            "-- `state` is what the app shows; `base` is the last state adopted from the server.\n" +
                            "-- Both are JSON written by the rules module. The other columns are copied out of\n" +
                            "-- `state` so that they can be queried.\n" +
                            "CREATE TABLE word_states (\n" +
                            "  word_id TEXT PRIMARY KEY,\n" +
                            "  state TEXT,\n" +
                            "  base TEXT,\n" +
                            "  base_rev INTEGER NOT NULL DEFAULT 0,\n" +
                            "  introduced_day INTEGER NOT NULL DEFAULT 0,\n" +
                            "  last_seen_day INTEGER NOT NULL DEFAULT 0,\n" +
                            "  known INTEGER NOT NULL DEFAULT 0\n" +
                            ") WITHOUT ROWID;\n" +
                            "CREATE INDEX word_states_introduced ON word_states (introduced_day);\n" +
                            "-- One row per card, copied out of word_states.state.\n" +
                            "CREATE TABLE cards (\n" +
                            "  word_id TEXT NOT NULL REFERENCES word_states (word_id) ON DELETE CASCADE,\n" +
                            "  track TEXT NOT NULL,\n" +
                            "  due_day INTEGER NOT NULL,\n" +
                            "  due_at INTEGER NOT NULL,\n" +
                            "  last_review_day INTEGER NOT NULL,\n" +
                            "  graduated INTEGER NOT NULL,\n" +
                            "  stability REAL NOT NULL,\n" +
                            "  interval_days INTEGER NOT NULL,\n" +
                            "  attempts INTEGER NOT NULL,\n" +
                            "  lapses INTEGER NOT NULL,\n" +
                            "  needs_practice INTEGER NOT NULL,\n" +
                            "  placed INTEGER NOT NULL,\n" +
                            "  PRIMARY KEY (word_id, track)\n" +
                            ") WITHOUT ROWID;\n" +
                            "CREATE INDEX cards_due ON cards (due_day);\n" +
                            "CREATE TABLE notes (\n" +
                            "  word_id TEXT NOT NULL,\n" +
                            "  kind TEXT NOT NULL,\n" +
                            "  text TEXT,\n" +
                            "  enabled INTEGER NOT NULL DEFAULT 1,\n" +
                            "  base TEXT,\n" +
                            "  base_rev INTEGER NOT NULL DEFAULT 0,\n" +
                            "  PRIMARY KEY (word_id, kind)\n" +
                            ") WITHOUT ROWID;\n" +
                            "CREATE TABLE settings (\n" +
                            "  key TEXT PRIMARY KEY,\n" +
                            "  value TEXT,\n" +
                            "  base TEXT,\n" +
                            "  base_rev INTEGER NOT NULL DEFAULT 0\n" +
                            ") WITHOUT ROWID;\n" +
                            "-- What was done on each learning day on this device. Not synced.\n" +
                            "CREATE TABLE daily_stats (\n" +
                            "  day INTEGER PRIMARY KEY,\n" +
                            "  reviews INTEGER NOT NULL DEFAULT 0,\n" +
                            "  new_words INTEGER NOT NULL DEFAULT 0,\n" +
                            "  study_ms INTEGER NOT NULL DEFAULT 0\n" +
                            ");",
                    )
                },
                "2" to { db ->
                    db.executeScript(
                        "-- A download that comes in several pages: where the next page starts, and the\n" +
                            "-- values received so far. Nothing of them is used before the last page arrives.\n" +
                            "ALTER TABLE device ADD COLUMN page_since INTEGER;\n" +
                            "CREATE TABLE sync_held (\n" +
                            "  n INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                            "  kind TEXT NOT NULL CHECK (kind IN ('word', 'note', 'setting')),\n" +
                            "  key TEXT NOT NULL,\n" +
                            "  value TEXT,\n" +
                            "  rev INTEGER NOT NULL\n" +
                            ");",
                    )
                },
                "3" to { db ->
                    db.execute("ALTER TABLE device ADD COLUMN account TEXT")
                },
                "4" to { db -> db.executeScript(examTables) },
            )

        /** Runs the pending migrations, stopping after [upTo] when it is given. Opening a store runs all of them. */
        internal fun migrate(db: Database, upTo: String?) {
            // An unknown target fails before anything runs.
            require(upTo == null || migrations.any { it.first == upTo }) { "undefined migration: \"$upTo\"" }
            // The bookkeeping table is created on first use and then read to learn which steps are
            // done.
            db.executeScript("CREATE TABLE IF NOT EXISTS grdb_migrations (identifier TEXT NOT NULL PRIMARY KEY)")
            val applied = db.query("SELECT identifier FROM grdb_migrations") { it.string(0) }.toSet()
            upTo?.let { target ->
                val index = migrations.indexOfFirst { it.first == target } + 1
                // With steps 1 to 4 and upTo "2", index is 2 and drop(2) leaves steps 3 and 4. If
                // either is applied, the database is already past the target, so migrate throws
                // rather than going on.
                if (migrations.drop(index).any { it.first in applied }) {
                    throw IllegalStateException("database is already migrated beyond migration \"$upTo\"")
                }
            }
            // Missing steps run in order and the loop stops after upTo. With applied {1} and upTo
            // "3", steps 2 and 3 run and step 4 does not.
            for ((identifier, migration) in migrations) {
                if (identifier !in applied) run(db, identifier, migration)
                if (identifier == upTo) break
            }
        }

        /**
         * Runs one migration inside the transaction that records it. When this
         * connection checks foreign keys, the checks are switched off around the
         * transaction, since they cannot be switched inside one, and the keys are
         * verified before the migration is recorded.
         */
        private fun run(db: Database, identifier: String, migration: (Database) -> Unit) {
            // When keys are not checked there is nothing to switch, so the step and its record run
            // in one plain transaction.
            if (db.long("PRAGMA foreign_keys") != 1L) {
                db.transaction {
                    migration(db)
                    db.execute("INSERT INTO grdb_migrations (identifier) VALUES (?)", identifier)
                }
                return
            }
            db.executeScript("PRAGMA foreign_keys = OFF")
            try {
                db.transaction {
                    migration(db)
                    // foreign_key_check reports the first broken reference as table, rowid and
                    // parent table. Any such row throws StoreError before the identifier is
                    // inserted.
                    db.single("PRAGMA foreign_key_check") {
                        "${it.stringOrNull(0)} row ${it.longOrNull(1)} -> ${it.stringOrNull(2)}"
                    }?.let { broken -> throw StoreError("migration $identifier breaks a foreign key: $broken") }
                    db.execute("INSERT INTO grdb_migrations (identifier) VALUES (?)", identifier)
                }
            } finally {
                // Checks are switched back on even when the migration throws.
                db.executeScript("PRAGMA foreign_keys = ON")
            }
        }

        /**
         * Copies [source] into [target]: the tables, their rows with each value in
         * its own storage type, the autoincrement counters, then the indexes and
         * other schema objects, and finally the user version.
         */
        private fun backup(source: Database, target: Database) {
            // Holds one schema object from sqlite_master: its type, its name and its CREATE
            // statement.
            class Entry(val type: String, val name: String, val sql: String)
            source.transaction {
                /**
                 * Objects come in sqlite_master rowid order. Names starting with sqlite_ are
                 * skipped because SQLite creates those itself, and sqlite_sequence appears in the
                 * target as soon as a table with AUTOINCREMENT is created.
                 */
                val tables = source.query("SELECT type, name, sql FROM sqlite_master WHERE sql IS NOT NULL ORDER BY rowid") {
                    Entry(it.string(0), it.string(1), it.string(2))
                }.filterNot { it.name.startsWith("sqlite_") }
                /**
                 * user_version is read inside the source transaction and set on the target last.
                 */
                val version = source.long("PRAGMA user_version") ?: 0L
                target.transaction {
                    // Every table is created before any row is copied; indexes and other objects
                    // are created only after the rows are in.
                    for (table in tables) if (table.type == "table") target.executeScript(table.sql)
                    for (table in tables) if (table.type == "table") {
                        val quoted = quoted(table.name)
                        val columns = source.query("SELECT name FROM pragma_table_info(?)", table.name) { it.string(0) }
                            .map(::quoted)
                        // Each column is selected twice, as typeof() and as its value, so each
                        // value is read back in the storage class it had. For columns a and b,
                        // indices 0 and 1 hold a's type and value, and indices 2 and 3 hold b's.
                        val select = "SELECT ${columns.joinToString(", ") { "typeof($it), $it" }} FROM $quoted"
                        val insert = "INSERT INTO $quoted (${columns.joinToString(", ")}) VALUES (${databaseQuestionMarks(columns.size)})"
                        source.query(select) { row ->
                            columns.indices.map { value(row, it * 2) }
                        }.forEach { values -> target.execute(insert, *values.toTypedArray()) }
                    }
                    // Copies the AUTOINCREMENT counters, clearing the target's own entries first.
                    // A source counter can be higher than the largest n left in its table when
                    // rows were deleted, and copying keeps that higher value.
                    if ((source.long("SELECT count(*) FROM sqlite_master WHERE name = 'sqlite_sequence'") ?: 0L) > 0L) {
                        target.execute("DELETE FROM sqlite_sequence")
                        val counters = source.query("SELECT name, seq FROM sqlite_sequence") {
                            it.string(0) to it.long(1)
                        }
                        counters.forEach { (name, seq) ->
                            target.execute("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", name, seq)
                        }
                    }
                    // Indexes, and any triggers or views, are created after the rows are copied,
                    // so any triggers do not fire during the copy.
                    for (object_ in tables) if (object_.type != "table") target.executeScript(object_.sql)
                }
                /**
                 * Runs after the target transaction has finished, with the version written into
                 * the statement text.
                 */
                target.executeScript("PRAGMA user_version = $version")
            }
        }

        // Uses the type name at index at to read the value at at + 1. typeof gives 'null' for
        // NULL, which falls to the else branch.
        private fun value(row: Row, at: Int): Any? = when (row.string(at)) {
            "integer" -> row.long(at + 1)
            "real" -> row.double(at + 1)
            "text" -> row.string(at + 1)
            "blob" -> row.bytes(at + 1)
            else -> null
        }

        // Wraps a name in double quotes and doubles every quote inside it, so my"t becomes
        // "my""t".
        private fun quoted(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

        // Counts user-perceived characters, so an e followed by a combining acute accent counts as
        // 1, not 2.
        private fun characterCount(text: String): Int {
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(text)
            var count = 0
            // next() returns the position after each character until it returns DONE, so an empty
            // string counts 0.
            while (iterator.next() != BreakIterator.DONE) count++
            return count
        }
    }
}
