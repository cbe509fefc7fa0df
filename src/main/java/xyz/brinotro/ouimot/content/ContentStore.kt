package xyz.brinotro.ouimot.content

import java.io.File
import java.net.URI
import java.text.Normalizer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import xyz.brinotro.ouimot.db.Database

/**
 * Read-only access to one opened content pack.
 *
 * Opening fails with [ContentError] when the pack's schema version isn't supported or
 * the pack has no content version; the database is closed again in that case.
 */
class ContentStore @Throws(ContentError::class) constructor(file: File) : AutoCloseable {

    internal val db = Database.open(file.path, readOnly = true)
    private val meta: Map<String, String>
    val contentVersion: String
    val wordCount: Int

    init {
        try {
            // Pack identity must be loadable: an unusable pack fails here.
            meta = db.query("SELECT key, value FROM meta") { it.string(0) to it.string(1) }.toMap()
            val schema = meta["schema_version"]?.toIntOrNull()
            // A missing or non-numeric schema_version counts as unsupported.
            if (schema == null || schema !in supportedSchema) {
                throw ContentError("this content pack needs a newer version of the app")
            }
            this.contentVersion = meta["content_version"]
                ?: throw ContentError("the content pack has no version")
            // An empty result reads as 0 words.
            this.wordCount = (db.long("SELECT count(*) FROM words") ?: 0L).toInt()
        } catch (throwable: Throwable) {
            // Any failure, including an Error, closes the database before the same throwable is
            // rethrown. The caller never gets an instance, so it couldn't close the database
            // itself.
            db.close()
            throw throwable
        }
    }

    override fun close() = db.close()

    /** Source/license attribution as the pack states it. */
    val attribution: String get() = meta["attribution"] ?: ""

    /** The license of the pack's data. */
    val dataLicense: String get() = meta["data_license"] ?: ""
    val dataLicenseURL: URI? get() = uriOrNull(meta["data_license_url"])

    /** The pack's data sources; empty when the pack lists none or the list can't be
     *  decoded. */
    val dataSources: List<DataSource>
        get() {
            val json = meta["source_links"] ?: return emptyList()
            return try {
                // Malformed source_links falls back to an empty list instead of failing.
                packJson.decodeFromString<List<DataSource>>(json)
            } catch (e: Exception) {
                emptyList()
            }
        }

    @Serializable
    data class DataSource(
        val name: String,
        val license: String,
        val use: String,
        @SerialName("url") private val link: String? = null
    ) {
        val url: URI? get() = uriOrNull(link)
    }

    // Word.

    fun word(id: String): Word? =
        db.firstRow("SELECT * FROM words WHERE id = ?", id) { wordFrom(it) }

    /** The words among [ids], in [ids] order; ids the pack doesn't know are skipped. */
    fun words(ids: List<String>): List<Word> {
        // An empty list returns here, before the IN list is built with no placeholders.
        if (ids.isEmpty()) return emptyList()
        val byId = db.rows(
            "SELECT * FROM words WHERE id IN (${databaseQuestionMarks(ids.size)})",
            *ids.toTypedArray()
        ) { wordFrom(it) }.associateBy { it.id }
        // Results follow [ids] order, and an id listed twice yields its word twice.
        return ids.mapNotNull { byId[it] }
    }

    /** Every word of a pack, in reading order. */
    fun words(inPack: Int): List<Word> =
        db.rows("SELECT * FROM words WHERE pack = ? ORDER BY seq", inPack) { wordFrom(it) }

    /** Up to [limit] words in reading order after the seq [after] (pass 0 for the start). */
    fun words(after: Int, limit: Int): List<Word> =
        db.rows(
            "SELECT * FROM words WHERE seq > ? ORDER BY seq LIMIT ?", after, limit
        ) { wordFrom(it) }

    /**
     * Search by the French form (accent- and case-blind) or the Chinese: an exact French
     * match ranks first, then a French form starting with the query, then one containing
     * it, then Chinese matches; ties in reading order.
     */
    fun search(text: String, limit: Int = 50): List<Word> {
        // A query of only whitespace returns no words.
        val query = text.trimmingWhitespacesAndNewlines()
        if (query.isEmpty()) return emptyList()
        // Backslash is escaped first so the backslashes added before % and _ aren't doubled;
        // "50%_x" becomes "50\%\_x".
        fun escape(s: String) = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // The French key is accent- and case-blind, so "Élève" searches as "eleve" and "Cœur" as
        // "coeur".
        val plain = plain(query)
        // Named parameters are bound by position in order of first appearance (:plain, :prefix,
        // :inside, :zh, :limit), so the arguments must keep that order. The exact match uses the
        // unescaped key because = treats % and _ literally. The Chinese match uses the trimmed
        // query, not the folded key, and only ever ranks 3.
        return db.rows(
            """SELECT *, CASE WHEN fr_plain = :plain THEN 0 WHEN fr_plain LIKE :prefix ESCAPE '\' THEN 1 WHEN fr_plain LIKE :inside ESCAPE '\' THEN 2 ELSE 3 END AS rank
               FROM words
               WHERE fr_plain LIKE :inside ESCAPE '\' OR zh LIKE :zh ESCAPE '\'
               ORDER BY rank, seq LIMIT :limit""",
            plain, escape(plain) + "%", "%" + escape(plain) + "%", "%" + escape(query) + "%", limit
        ) { wordFrom(it) }
    }

    /** The number of words in each topic. */
    fun topicSizes(): Map<String, Int> =
        db.rows("SELECT topic, count(*) AS n FROM words GROUP BY topic") {
            it.string("topic") to it.int_("n")
        }.toMap()

    /**
     * Decoys for a multiple-choice question: words of the same part of speech nearest in
     * reading order first, then, if too few, other words within 200 places of it.
     */
    fun neighbours(of: Word, limit: Int): List<Word> {
        // Words with the same Chinese are never decoys.
        val nearPos = db.rows(
            """SELECT * FROM words WHERE pos = ? AND id != ? AND zh != ?
               ORDER BY abs(seq - ?), seq LIMIT ?""",
            of.pos, of.id, of.zh, of.seq, limit
        ) { wordFrom(it) }.toMutableList()
        if (nearPos.size < limit) {
            val seen = nearPos.map { it.id }.toSet()
            // Up to limit - 1 rows may repeat ids already in nearPos, so fetching limit * 2 still
            // leaves enough new rows. With limit 4 and 1 near word, 8 rows are read and 3 are
            // kept. The window is seq ± 200, so seq 50 searches 0 to 250.
            val widened = db.rows(
                """SELECT * FROM words WHERE id != ? AND zh != ? AND seq BETWEEN ? AND ?
                   ORDER BY abs(seq - ?), seq LIMIT ?""",
                of.id, of.zh, of.seq - 200, of.seq + 200, of.seq, limit * 2
            ) { wordFrom(it) }.filterNot { it.id in seen }.take(limit - nearPos.size)
            nearPos.addAll(widened)
        }
        return nearPos
    }

    /**
     * How many cloze questions each of [forWordIds] has, in one query; words without any
     * are absent from the map.
     */
    fun clozeCounts(forWordIds: List<String>): Map<String, Int> {
        // An empty list returns here, before the IN list is built with no placeholders.
        if (forWordIds.isEmpty()) return emptyMap()
        val sql = "SELECT word_id, count(*) AS n FROM clozes WHERE word_id IN " +
            "(${databaseQuestionMarks(forWordIds.size)}) GROUP BY word_id"
        return db.rows(sql, *forWordIds.toTypedArray()) {
            it.string("word_id") to it.int_("n")
        }.toMap()
    }

    // Reading order.

    data class WordIdInOrder(val id: String, val isCore: Boolean)

    /** Only id and core flag of every word, in reading order, without reading whole rows. */
    fun wordIdsInOrder(): List<WordIdInOrder> =
        db.rows("SELECT id, core FROM words ORDER BY seq") {
            WordIdInOrder(it.string("id"), it.bool("core"))
        }

    data class WordForms(val id: String, val forms: List<String>)

    /** Each word's written forms (fr, display_fr and aliases), in reading order. */
    fun wordForms(): List<WordForms> =
        db.rows("SELECT id, fr, display_fr, aliases FROM words ORDER BY seq") {
            val extra = decodeStrings(it.string("aliases"))
            /**
             * The forms come in the order fr, display_fr, then aliases, and duplicates are kept.
             */
            WordForms(it.string("id"), listOf(it.string("fr"), it.string("display_fr")) + extra)
        }

    /** Up to [limit] words in reading order whose ids are not in [excluding], read page by
     *  page with a forward cursor. */
    fun wordsInOrder(excluding: Set<String>, limit: Int): List<Word> {
        val out = ArrayList<Word>()
        var cursor = 0
        while (out.size < limit) {
            val page = words(cursor, 200)
            val last = page.lastOrNull() ?: break
            out += page.filter { it.id !in excluding }
            // The cursor advances to the last seq of the whole page, not of the kept words, so
            // fully excluded pages still move it forward. The loop ends on the first empty page.
            cursor = last.seq
        }
        // The last page can push the list up to 199 words past [limit].
        return out.take(limit)
    }

    // Pack.

    fun packs(): List<Pack> =
        db.rows("SELECT * FROM packs ORDER BY number") { p ->
            Pack(
                number = p.int_("number"), slug = p.string("slug"),
                category = p.string("category"), categoryTitle = p.string("category_title"),
                title = p.string("title"), scopeZh = p.string("scope_zh"),
                wordCount = p.int_("word_count"),
                cover = MediaFile(
                    if (p.string("cover_kind") == "cover") MediaFile.Kind.cover else MediaFile.Kind.illustration,
                    p.string("cover_sha256"), p.string("cover_ext"), p.int_("cover_bytes")
                ),
                coverAltZh = p.string("cover_alt_zh")
            )
        }

    // Media.

    /** The word's picture. Highlight offsets that don't mark a non-empty range on character
     *  boundaries of the word's exampleFr are dropped. */
    fun illustration(word: Word): Illustration? =
        db.firstRow("SELECT * FROM illustrations WHERE word_id = ?", word.id) { i ->
            val startUtf8 = i.intOrNull("highlight_start")
            val endUtf8 = i.intOrNull("highlight_end")
            val validRange = if (startUtf8 != null && endUtf8 != null) {
                val example = word.exampleFr
                // The UTF-8 offsets are mapped to exampleFr's UTF-16 indices; an offset that is
                // negative, past the end or inside a code point maps to null. A range is kept only
                // when start < end and both ends pass isCharacterBoundary. Equal offsets give an
                // empty range and are dropped.
                val start = utf16Index(example, startUtf8)
                val end = utf16Index(example, endUtf8)
                if (start != null && end != null && start < end &&
                    example.isCharacterBoundary(start) &&
                    example.isCharacterBoundary(end)) {
                    // This is a half-open range, so [end] itself is not included.
                    start until end
                } else {
                    null
                }
            } else {
                null
            }
            Illustration(
                wordId = word.id,
                file = MediaFile(MediaFile.Kind.illustration, i.string("sha256"), i.string("ext"), i.int_("bytes")),
                altZh = i.string("alt_zh"),
                captionZh = i.string("caption_zh"),
                targetSenseZh = i.string("target_sense_zh"),
                highlight = validRange
            )
        }

    /** A word's pronunciation clip, when the content pack has one. */
    fun pronunciation(forWordId: String): MediaFile? =
        db.firstRow("SELECT * FROM word_audio WHERE word_id = ?", forWordId) { a ->
            MediaFile(MediaFile.Kind.wordAudio, a.string("sha256"), a.string("ext"), a.int_("bytes"))
        }

    // Cloze options.

    /** A word's cloze questions, in position order (may be empty). */
    fun clozes(forWordId: String): List<Cloze> =
        db.rows("SELECT * FROM clozes WHERE word_id = ? ORDER BY position", forWordId) { c ->
            Cloze(
                wordId = forWordId, position = c.int_("position"),
                before = c.string("before"), answer = c.string("answer"),
                after = c.string("after"), exampleZh = c.string("example_zh"),
                prompt = c.string("prompt"),
                accepted = decodeStrings(c.string("accepted"))
            )
        }

    // Word family.

    /**
     * The word family [forWordId] belongs to, with its members in order and its sources
     * (empty when they can't be decoded); null when the word is in no family.
     */
    fun family(forWordId: String): WordFamily? {
        // This holds the row's fields outside the firstRow lambda, so the member query can run
        // afterwards.
        class FamilyRow(val id: Int, val title: String, val explanation: String, val sources: String)

        val row = db.firstRow(
            "SELECT f.* FROM families f JOIN family_members m ON m.family_id = f.id WHERE m.word_id = ? LIMIT 1",
            forWordId
        ) { FamilyRow(it.int_("id"), it.string("title"), it.string("explanation"), it.string("sources")) } ?: return null
        val members = db.rows("SELECT * FROM family_members WHERE family_id = ? ORDER BY position", row.id) {
            // word_id may be null, for members that aren't words of this pack.
            WordFamily.Member(it.stringOrNull("word_id"), it.string("fr"), it.string("zh"))
        }
        return WordFamily(
            title = row.title,
            explanation = row.explanation,
            members = members,
            sources = try {
                // Malformed sources JSON gives an empty list, while the family itself is still
                // returned.
                packJson.decodeFromString<List<WordFamily.Source>>(row.sources)
            } catch (e: Exception) {
                emptyList()
            }
        )
    }

    companion object {
        /** The UTF-16 index in [s] at UTF-8 byte offset [utf8Offset], or null when the offset
         *  is not at a code point start or the end of [s]. */
        private fun utf16Index(s: String, utf8Offset: Int): Int? {
            var bytes = 0
            var i = 0
            while (i < s.length) {
                if (bytes == utf8Offset) return i
                if (bytes > utf8Offset) return null
                val cp = s.codePointAt(i)
                bytes += when { cp < 0x80 -> 1; cp < 0x800 -> 2; cp < 0x10000 -> 3; else -> 4 }
                i += Character.charCount(cp)
            }
            return if (bytes == utf8Offset) i else null
        }

        /** The content-pack schema versions this reader understands. */
        val supportedSchema = 1..1

        /** The accent- and case-blind search key, matched against the fr_plain column.
         *
         *  The ligatures œ/Œ and æ/Æ have no decomposition, so they are spelled out by
         *  hand; curly apostrophes and backticks fold to a plain apostrophe. */
        fun plain(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .filter { it !in '\u0300'..'\u036f' }
                .replace("œ", "oe").replace("Œ", "oe")
                .replace("æ", "ae").replace("Æ", "ae")
                .replace("’", "'").replace("`", "'")
                .lowercase()
    }
}
