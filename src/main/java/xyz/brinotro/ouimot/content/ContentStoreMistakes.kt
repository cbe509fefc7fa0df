package xyz.brinotro.ouimot.content

/** The gender clue for a noun: the ending that predicts its gender, whether the word follows it or is an
 *  exception, and the other exceptions under that ending. Unpredictable when no reliable ending matches;
 *  null when the word isn't a single-word noun with a masculine or feminine gender. */
fun ContentStore.genderClue(word: Word): GenderClue? {
    val gender = word.grammaticalGender
    // only nouns that aren't plural-only and are masculine or feminine
    if (!word.pos.contains("名词") || word.isPluralOnly) return null
    if (gender != Word.Gender.masculine && gender != Word.Gender.feminine) return null
    // multi-word entries (space, apostrophe, hyphen) usually take their gender from a head noun, not the last ending
    if (word.fr.any { it == ' ' || it == '\'' || it == '\u2019' || it == '-' }) return null
    // Endings are compared against the lowercased form, and the word is later dropped from its own
    // exception list through the same form.
    val fr = word.fr.lowercase()
    if (!db.tableExists("gender_endings")) return null

    class EndingRow(
        val ending: String,
        val gender: String,
        val fit: Int,
        val total: Int,
        val reliable: Boolean,
        val exceptions: String,
    )

    val models = db.rows(
        "SELECT * FROM gender_endings ORDER BY length(ending) DESC, ending",
    ) {
        EndingRow(
            ending = it.string("ending"), gender = it.string("gender"),
            fit = it.int("fit"), total = it.int("total"),
            reliable = it.bool("reliable"), exceptions = it.string("exceptions"),
        )
    }
    // longest ending first, so "-ette" speaks before "-e" and -ette nouns aren't turned into exceptions to -e
    val model = models.firstOrNull { fr.endsWith(it.ending) && fr.length > it.ending.length }
    // No matching ending and an unreliable ending both give Unpredictable rather than a weak
    // guess.
    if (model == null || !model.reliable) return GenderClue.Unpredictable

    val rule = GenderEnding(
        ending = model.ending,
        gender = if (model.gender == "阴性") Word.Gender.feminine else Word.Gender.masculine,
        fit = model.fit,
        total = model.total,
        otherExceptions = decodeStrings(model.exceptions).filterNot { it.lowercase() == fr },
    )
    // The result is Rule when the word's gender agrees with the ending, otherwise Exception.
    return if (rule.gender == gender) GenderClue.Rule(rule) else GenderClue.Exception(rule)
}

/** Synonyms of a word, in `seq` order. */
fun ContentStore.synonyms(ofWordId: String): List<Word> {
    if (!db.tableExists("word_synonyms")) return emptyList()
    return db.rows(
        "SELECT w.* FROM word_synonyms s JOIN words w ON w.id = s.other_id WHERE s.word_id = ? ORDER BY w.seq",
        ofWordId,
        map = ::wordFrom,
    )
}

/** Confusable partners of each given word, looked up in both directions and limited to the given kinds. */
fun ContentStore.confusablePartners(
    ofWordIds: List<String>,
    kinds: Set<ConfusableKind> = ConfusableKind.entries.toSet(),
): Map<String, Set<String>> {
    // An empty list returns before any database access.
    if (ofWordIds.isEmpty()) return emptyMap()
    val kindArgs = kinds.map { it.rawValue }
    if (!db.tableExists("word_confusables")) return emptyMap()

    // chunked, so the argument list stays inside SQLite's variable limit at any word count
    val out = mutableMapOf<String, MutableSet<String>>()
    // Each chunk binds ids and kinds twice. With 400 ids and 5 kinds, that is 810 arguments per
    // query.
    for (chunk in ofWordIds.chunked(400)) {
        val inIds = databaseQuestionMarks(chunk.size)
        val inKinds = databaseQuestionMarks(kindArgs.size)
        // UNION reads each pair from either stored direction and drops duplicate pairs.
        for ((a, b) in db.rows(
            """
            SELECT word_id AS a, other_id AS b FROM word_confusables WHERE word_id IN ($inIds) AND kind IN ($inKinds)
            UNION SELECT other_id AS a, word_id AS b FROM word_confusables WHERE other_id IN ($inIds) AND kind IN ($inKinds)
            """.trimIndent(),
            *(chunk + kindArgs + chunk + kindArgs).toTypedArray(),
        ) { row -> row.string("a") to row.string("b") }) {
            // Keys are always given ids. Words with no partners are absent from the map, not
            // mapped to an empty set.
            out.getOrPut(a) { mutableSetOf() }.add(b)
        }
    }
    return out
}

/** Null when the pack has no note for this pair. */
fun ContentStore.confusableNote(a: String, b: String): String? {
    if (!db.tableExists("word_confusables")) return null
    // When both directions exist, the row stored as (a, b) sorts first. Rows with an empty note
    // are skipped, so such a pair gives null.
    return db.query(
        "SELECT note FROM word_confusables WHERE ((word_id = ? AND other_id = ?) OR (word_id = ? AND other_id = ?)) AND note <> '' ORDER BY word_id = ? DESC",
        a, b, b, a, a,
    ) { row -> row.string(0) }.firstOrNull()
}
