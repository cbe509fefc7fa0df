package xyz.brinotro.ouimot.store

// 응시 기록 테이블 — 문항 한 건의 응시가 한 행이다. 사용자의 응답과 채점·자가채점 결과를 가지고, item_id로 문항을 가리킨다.
// mock_run은 이 응시가 속한 모의시험 실시다 — 연습 응시는 null이다. answered_at이 null이면 아직 답하지 않은 응시다.
// exam_mock_runs는 모의시험의 한 번의 실시다 — 한 번의 실시가 여러 응시를 묶는다.
val examTables = """
CREATE TABLE exam_attempts (
  id TEXT PRIMARY KEY,
  item_id TEXT NOT NULL,
  owner_id TEXT NOT NULL,
  section TEXT NOT NULL,
  content_version TEXT NOT NULL,
  mode TEXT NOT NULL,
  mock_run TEXT REFERENCES exam_mock_runs (id) ON DELETE CASCADE,
  started_at INTEGER NOT NULL,
  answered_at INTEGER,
  answer TEXT,
  correct INTEGER,
  aids TEXT NOT NULL DEFAULT '[]',
  repeated INTEGER NOT NULL DEFAULT 0,
  listened INTEGER,
  self_scores TEXT,
  self_score INTEGER,
  self_max INTEGER,
  updated_at INTEGER NOT NULL
);
CREATE INDEX exam_attempts_item ON exam_attempts (item_id, answered_at);
CREATE INDEX exam_attempts_answered ON exam_attempts (answered_at) WHERE answered_at IS NOT NULL;
CREATE INDEX exam_attempts_run ON exam_attempts (mock_run) WHERE mock_run IS NOT NULL;
CREATE TABLE exam_mock_runs (
  id TEXT PRIMARY KEY,
  mock_id TEXT NOT NULL,
  started_at INTEGER NOT NULL,
  finished_at INTEGER,
  state TEXT NOT NULL
);
CREATE INDEX exam_mock_runs_mock ON exam_mock_runs (mock_id, started_at);
""".trimIndent()

/**
 * On conflict only the answer, grading, self-score, mode and updated_at columns change. item_id,
 * owner_id, section, content_version, mock_run, started_at and repeated keep the values from the
 * first insert, so an attempt can never move to another item or run.
 */
fun UserStore.saveExamAttempt(row: ExamAttemptRow) = write {
    db.execute(
        """
        INSERT INTO exam_attempts (id, item_id, owner_id, section, content_version, mode, mock_run, started_at, answered_at, answer,
          correct, aids, repeated, listened, self_scores, self_score, self_max, updated_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT (id) DO UPDATE SET answered_at = excluded.answered_at, answer = excluded.answer, correct = excluded.correct,
          aids = excluded.aids, listened = excluded.listened, self_scores = excluded.self_scores, self_score = excluded.self_score,
          self_max = excluded.self_max, mode = excluded.mode, updated_at = excluded.updated_at
        """.trimIndent(),
        row.id, row.itemId, row.ownerId, row.section, row.contentVersion, row.mode, row.mockRun, row.startedAt, row.answeredAt,
        row.answer, row.correct, row.aids, row.repeated, row.listened, row.selfScores, row.selfScore, row.selfMax, row.updatedAt,
    )
}

/**
 * Returns null when no attempt has this id.
 */
fun UserStore.examAttempt(id: String): ExamAttemptRow? =
    db.firstRow("SELECT * FROM exam_attempts WHERE id = ?", id, block = ::attempt)

/** 여러 문항의 (답한) 응시 기록 — 응답 시각 순. */
fun UserStore.examAttempts(itemIds: List<String>): List<ExamAttemptRow> {
    // An empty list returns an empty result without running a query.
    if (itemIds.isEmpty()) return emptyList()
    // The id breaks ties between equal answered_at values, so the order is stable.
    return db.rows(
        """
        SELECT * FROM exam_attempts WHERE answered_at IS NOT NULL AND item_id IN (${databaseQuestionMarks(itemIds.size)})
        ORDER BY answered_at, id
        """.trimIndent(),
        *itemIds.toTypedArray(),
        block = ::attempt,
    )
}

/** 한 번의 실시의 응시들 — 시작 시각 순. */
fun UserStore.examAttempts(mockRun: String): List<ExamAttemptRow> =
    db.rows("SELECT * FROM exam_attempts WHERE mock_run = ? ORDER BY started_at, id", mockRun, block = ::attempt)

/** 최근 응답된 응시 — 응답 시각 역순으로 `limit`건. `practiceOnly`면 모의시험 실시에 속한 응시(mock_run이 있는 것)를 뺀다. */
fun UserStore.recentExamAttempts(limit: Int, practiceOnly: Boolean = false): List<ExamAttemptRow> =
    db.rows(
        """
        SELECT * FROM exam_attempts WHERE answered_at IS NOT NULL ${if (practiceOnly) "AND mock_run IS NULL" else ""}
        ORDER BY answered_at DESC, id DESC LIMIT ?
        """.trimIndent(),
        limit,
        block = ::attempt,
    )

/** 문항별 연습 응답 요약 — 응답 수와 마지막 응답. 모의시험 응시는 뺀다. */
fun UserStore.examPracticeSummary(): Map<String, ExamPracticeSummaryEntry> {
    val map = LinkedHashMap<String, ExamPracticeSummaryEntry>()
    // This must stay ordered by answered_at, because the loop below keeps the last row it sees as
    // `latest`.
    val attempts = db.rows(
        "SELECT * FROM exam_attempts WHERE answered_at IS NOT NULL AND mock_run IS NULL ORDER BY answered_at, id",
        block = ::attempt,
    )
    // Each answer adds one to the count and replaces `latest`. For answers A, B, A the result is A
    // with count 2 and its second answer as latest, then B with count 1. The map keeps items in
    // the order of their first answer.
    for (a in attempts) map[a.itemId] = ExamPracticeSummaryEntry(count = (map[a.itemId]?.count ?: 0) + 1, latest = a)
    return map
}

/** 열린 응시(답이 아직 없는 연습) 중 가장 최근 것. 시작한 뒤에 같은 문항에 답한 응시가 있으면 열린 응시로 치지 않는다. */
fun UserStore.openExamPracticeAttempt(itemId: String): ExamAttemptRow? =
    db.firstRow(
        """
        SELECT * FROM exam_attempts a WHERE a.item_id = ? AND a.mock_run IS NULL AND a.answered_at IS NULL
          AND NOT EXISTS (SELECT 1 FROM exam_attempts b WHERE b.item_id = a.item_id AND b.answered_at IS NOT NULL AND b.answered_at >= a.started_at)
        ORDER BY a.started_at DESC, a.id DESC LIMIT 1
        """.trimIndent(),
        itemId, block = ::attempt,
    )

/** 이 문항에 답한 응시가 하나라도 있는가 — 모의시험 응시도 포함한다. */
fun UserStore.hasAnsweredExamItem(itemId: String): Boolean =
    (db.long("SELECT EXISTS (SELECT 1 FROM exam_attempts WHERE item_id = ? AND answered_at IS NOT NULL)", itemId) ?: 0L) != 0L

/** 응시 한 행을 지운다. */
fun UserStore.deleteExamAttempt(id: String) = write {
    // This removes only this attempt. Its mock run, if any, is left in place.
    db.execute("DELETE FROM exam_attempts WHERE id = ?", id)
}

private fun attempt(row: NamedRow) = ExamAttemptRow(
    id = row.string("id"), itemId = row.string("item_id"), ownerId = row.string("owner_id"),
    section = row.string("section"), contentVersion = row.string("content_version"),
    mode = row.string("mode"), mockRun = row.stringOrNull("mock_run"),
    startedAt = row.long("started_at"), answeredAt = row.longOrNull("answered_at"),
    answer = row.stringOrNull("answer"), correct = row.boolOrNull("correct"), aids = row.string("aids"),
    repeated = row.bool("repeated"), listened = row.boolOrNull("listened"),
    selfScores = row.stringOrNull("self_scores"), selfScore = row.intOrNull("self_score"), selfMax = row.intOrNull("self_max"),
    updatedAt = row.long("updated_at"),
)

/**
 * Only finished_at and state change on conflict; mock_id and started_at stay as first saved.
 */
fun UserStore.saveExamMockRun(row: ExamMockRunRow) = write {
    db.execute(
        """
        INSERT INTO exam_mock_runs (id, mock_id, started_at, finished_at, state) VALUES (?, ?, ?, ?, ?)
        ON CONFLICT (id) DO UPDATE SET finished_at = excluded.finished_at, state = excluded.state
        """.trimIndent(),
        row.id, row.mockId, row.startedAt, row.finishedAt, row.state,
    )
}

fun UserStore.examMockRun(id: String): ExamMockRunRow? =
    db.firstRow("SELECT * FROM exam_mock_runs WHERE id = ?", id, block = ::mockRun)

/** 실시 목록 — 특정 모의 또는 전체(`mockId`가 null일 때), 최신순. */
fun UserStore.examMockRuns(mockId: String? = null): List<ExamMockRunRow> =
    db.rows(
        "SELECT * FROM exam_mock_runs WHERE ? IS NULL OR mock_id = ? ORDER BY started_at DESC, id DESC",
        mockId, mockId, block = ::mockRun,
    )

/** 실시 삭제 — 묶인 과목 응시도 지운다. */
fun UserStore.deleteExamMockRun(id: String) = write {
    // Attempts are deleted before their run so that no attempt is left pointing at a missing run,
    // even if the ON DELETE CASCADE on mock_run does not fire.
    db.execute("DELETE FROM exam_attempts WHERE mock_run = ?", id)
    db.execute("DELETE FROM exam_mock_runs WHERE id = ?", id)
}

private fun mockRun(row: NamedRow) = ExamMockRunRow(
    id = row.string("id"), mockId = row.string("mock_id"), startedAt = row.long("started_at"),
    finishedAt = row.longOrNull("finished_at"), state = row.string("state"),
)

/** 모든 응시 기록과 모의시험 실시를 지운다. */
fun UserStore.clearExamRecords() = write {
    // Attempts go first for the same reason as in deleteExamMockRun: no attempt may keep a
    // mock_run whose run is already gone.
    db.execute("DELETE FROM exam_attempts")
    db.execute("DELETE FROM exam_mock_runs")
}
