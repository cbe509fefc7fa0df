/*
 * Extension functions on ContentStore that read exam content (themes, missions, mocks, item
 * indexes, item bodies and listening audio) through the store's db helpers and map each row to a
 * model. Missions are joined to journeys, and item rows feed a shared mapper. Rows whose section
 * string matches no ExamSection are dropped, so callers see only known sections. Item bodies and
 * audio segments are stored as JSON text and decoded with packJson.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.decodeFromString

// ── TCF 任务体系包（只读） ──────
fun ContentStore.examThemes(): List<ExamTheme> =
    db.rows(
        "SELECT * FROM tcf_themes ORDER BY position"
    ) { ExamTheme(id = it.string("id"), position = it.int_("position"), titleZh = it.string("title_zh")) }

/**
 * The LEFT JOIN keeps missions that have no journey; their goal_zh and step_ids arrive as null,
 * and mission() handles that.
 */
fun ContentStore.examMissions(): List<ExamMission> =
    db.rows(
        "SELECT m.*, j.goal_zh, j.step_ids FROM tcf_missions m " +
            "LEFT JOIN tcf_journeys j ON j.mission_id = m.id ORDER BY m.sequence",
    ) { mission(it) }

fun ContentStore.examMission(id: String): ExamMission? =
    db.firstRow(
        "SELECT m.*, j.goal_zh, j.step_ids FROM tcf_missions m " +
            "LEFT JOIN tcf_journeys j ON j.mission_id = m.id WHERE m.id = ?",
        id,
    ) { mission(it) }

/**
 * A missing journey goal becomes an empty string, while null word or step id columns are passed to
 * decodeStrings as they are.
 */
private fun mission(row: NamedRow): ExamMission =
    ExamMission(
        id = row.string("id"),
        themeId = row.string("theme_id"),
        sequence = row.int_("sequence"),
        titleZh = row.string("title_zh"),
        outcomeZh = row.string("outcome_zh"),
        targetWordIds = decodeStrings(row.stringOrNull("target_word_ids")),
        journeyGoalZh = row.stringOrNull("goal_zh") ?: "",
        journeyStepIds = decodeStrings(row.stringOrNull("step_ids")),
    )

fun ContentStore.examMocks(): List<ExamMock> {
    // 一行模考分段；未知 section 时 part 为 null
    class PartRow(val mockId: String, val part: ExamMockPart?)

    // Reads every section once and groups the rows by mock id, so no query runs per mock. Because
    // the rows are ordered by mock_id then position, each group keeps its sections in position
    // order.
    val parts =
        db.rows(
            "SELECT * FROM tcf_mock_sections ORDER BY mock_id, position"
        ) { row ->
            val section = ExamSection.fromRawValue(row.string("section"))
            /**
             * An unknown section string gives a null part, which mapNotNull later drops, so the
             * mock's other parts still load.
             */
            val part =
                section?.let {
                    ExamMockPart(
                        section = it,
                        itemCount = row.int_("item_count"),
                        durationSeconds = row.int_("duration_seconds"),
                        preparationSeconds = row.int_("preparation_seconds"),
                        requiresAudio = row.bool("requires_audio"),
                    )
                }
            PartRow(mockId = row.string("mock_id"), part = part)
        }.groupBy { it.mockId }
    return db.rows(
        "SELECT * FROM tcf_mocks ORDER BY position"
    ) { row ->
        val id = row.string("id")
        // A mock with no section rows gets an empty parts list through orEmpty.
        ExamMock(
            id = id,
            position = row.int_("position"),
            titleZh = row.string("title_zh"),
            parts = parts[id].orEmpty().mapNotNull { it.part })
    }
}

/**
 * Returns one owner's items in position order; rows with unknown sections are filtered out.
 */
fun ContentStore.examItemInfos(owner: String): List<ExamItemInfo> =
    db.rows(
        "SELECT * FROM tcf_items WHERE owner_id = ? ORDER BY position",
        owner
    ) { info(it) }.filterNotNull()

/** 按 (owner_id, position) 顺序返回指定 section 的 training 题目。 */
fun ContentStore.examTrainingItemInfos(section: ExamSection): List<ExamItemInfo> =
    db.rows(
        "SELECT * FROM tcf_items WHERE use = 'training' AND section = ? ORDER BY owner_id, position",
        section.rawValue,
    ) { info(it) }.filterNotNull()

fun ContentStore.allExamItemInfos(): List<ExamItemInfo> =
    db.rows(
        "SELECT * FROM tcf_items ORDER BY owner_id, position"
    ) { info(it) }.filterNotNull()

/**
 * Returns null for an unknown section so that every list query can drop the row with
 * filterNotNull; isMock is true only when use is exactly "mock".
 */
private fun info(row: NamedRow): ExamItemInfo? {
    val section = ExamSection.fromRawValue(row.string("section")) ?: return null
    return ExamItemInfo(
        id = row.string("id"),
        ownerId = row.string("owner_id"),
        isMock = row.string("use") == "mock",
        section = section,
        itemType = row.string("item_type"),
        themeId = row.string("theme_id"),
        position = row.int_("position"),
        contentVersion = row.string("content_version"),
    )
}

fun ContentStore.examItem(id: String): ExamItem? {
    // A missing body row gives null, but a body that is not valid JSON makes decodeFromString
    // throw.
    val body = db.string("SELECT body FROM tcf_item_bodies WHERE id = ?", id) ?: return null
    return packJson.decodeFromString(ExamItem.serializer(), body)
}

/**
 * Takes the first audio row for the item; the file kind is always listening, and segments are
 * decoded from their JSON column.
 */
fun ContentStore.listeningTrack(itemId: String): ListeningTrack? =
    db.firstRow("SELECT * FROM tcf_audio WHERE item_id = ?", itemId) { row ->
        ListeningTrack(
            itemId = itemId,
            file =
                MediaFile(
                    kind = MediaFile.Kind.listening,
                    sha256 = row.string("sha256"),
                    ext = row.string("ext"),
                    bytes = row.int_("bytes"),
                ),
            durationSeconds = row.double_("duration_seconds"),
            segments =
                row.string("segments").let { packJson.decodeFromString<List<ListeningTrack.Segment>>(it) },
        )
    }
