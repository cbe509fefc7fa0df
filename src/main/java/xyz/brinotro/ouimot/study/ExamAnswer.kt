package xyz.brinotro.ouimot.study

import kotlinx.serialization.Serializable
import xyz.brinotro.ouimot.core.trimmingWhitespacesAndNewlines

/**
 * 응시자의 답안 — 형식별로 완전히 다른 필드를 담는다.
 *
 * 직렬화는 [ExamAnswerSerializer]가 단일 JSON 객체로 만든다.
 *
 * @see [ExamAnswerSerializer]
 */
@Serializable(with = ExamAnswerSerializer::class)
sealed interface ExamAnswer {

    /** 선택. */
    data class Choice(val option: String) : ExamAnswer

    /** 단답. */
    data class Text(val text: String) : ExamAnswer

    /** 서답 — 요약과 의견 두 입력란으로 이뤄진다. */
    data class TwoPart(val summary: String, val opinion: String) : ExamAnswer

    /**
     * 모든 입력란을 이어붙인 전체 답안 텍스트.
     *
     * 비어 있는 입력란은 건너뛰고 빈 줄 하나로 구분한다.
     */
    val fullText: String
        get() = when (this) {
            is Choice -> option
            is Text -> text
            is TwoPart -> listOf(summary, opinion)
                .filter { it.isNotEmpty() }
                .joinToString(separator = "\n\n")
        }

    /** 공백과 줄바꿈을 빼면 남는 글자가 하나도 없는지. */
    val isBlank: Boolean
        get() = fullText.trimmingWhitespacesAndNewlines().isEmpty()

    /** 선택형 답안이 아니면 `null`. */
    val choice: String?
        get() = (this as? Choice)?.option
}
