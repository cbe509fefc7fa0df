package xyz.brinotro.ouimot.study

import kotlinx.serialization.Serializable

/** 시험에서 켤 수 있는 보조 표시. [rawValue] = 저장용 문자열 값. */
@Serializable
enum class ExamAid(val rawValue: String) {
    hint("hint"),
    translation("translation"),
    transcript("transcript"),
    reference("reference");

    companion object {
        /** [rawValue] 로 찾는다. 없으면 null. */
        operator fun invoke(rawValue: String): ExamAid? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
