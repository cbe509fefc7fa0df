/*
 * Holds one attempt at an item, tied to the section and content version it was made against.
 * Answer, correctness and self-score fields are filled in after grading. The derived flags read
 * this state: an attempt is assisted if any aid was used or it ran in transcript mode, and
 * first-try-right also needs a non-repeated, correct answer.
 */
package xyz.brinotro.ouimot.study

import java.time.Instant
import xyz.brinotro.ouimot.content.ExamSection

/** 応答 1 回分の記録。採点後は結果のフィールドを書き込む */
data class ExamAttempt(
    val id: String,
    /** 受験対象の ID */
    val itemId: String,
    val ownerId: String,
    val section: ExamSection,
    /** 作成時点の出題実体の版 */
    val contentVersion: String,
    /** use(ExamAid.transcript) で transcript に変わる */
    var mode: ExamMode,
    /** 模試セッションの中で受けたときだけ持つ */
    val mockRunId: String?,
    val startedAt: Instant,
    var answeredAt: Instant? = null,
    var answer: ExamAnswer? = null,
    var correct: Boolean? = null,
    var aids: List<ExamAid> = emptyList(),
    /** 同一アイテム連答の 2 問目以降 */
    val repeated: Boolean = false,
    var listened: Boolean? = null,
    /** 評価基準ごとの自己採点 */
    var selfScores: Map<String, Int> = emptyMap(),
    /** 評価基準を持たない出題の自己採点 */
    var selfScore: Int? = null,
    /** 自己採点の満点 */
    var selfMax: Int? = null,
) {
    /**
     * Depends only on answeredAt, not on answer or correct.
     */
    val isAnswered: Boolean get() = answeredAt != null

    /** 補助を使った、または録取モードで答えた */
    val isAssisted: Boolean get() = aids.isNotEmpty() || mode == ExamMode.transcript

    /** 初見正答 = 補助なし・連答でなく正しい */
    val isFirstTryRight: Boolean get() = correct == true && !isAssisted && !repeated

    /** 未回答のときだけ補助を記録する。transcript なら解答モードも切り替える */
    fun use(aid: ExamAid) {
        // Calling use again with the same aid leaves aids and mode unchanged.
        if (isAnswered || aid in aids) return
        aids = aids + aid
        if (aid == ExamAid.transcript) mode = ExamMode.transcript
    }
}
