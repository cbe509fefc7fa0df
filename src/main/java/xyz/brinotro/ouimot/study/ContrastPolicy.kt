package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.content.ConfusableKind

/**
 * 대조 정책 설정값.
 *  - [newWordGapDays]: 새 단어 도입 간격(일).
 *  - [separateKinds]: 떼어 놓을 혼동 종류.
 *  - [maxGroup]: 혼동군 크기 상한.
 *  - [spellKinds]/[matchKinds]: 철자/대조에 쓰는 혼동 종류.
 */
data class ContrastPolicy(
    val newWordGapDays: Int = 2,
    val separateKinds: Set<ConfusableKind> = ConfusableKind.entries.toSet(),
    val maxGroup: Int = 4,
    val spellKinds: Set<ConfusableKind> = setOf(ConfusableKind.near, ConfusableKind.family),
    val matchKinds: Set<ConfusableKind> = setOf(ConfusableKind.near, ConfusableKind.family, ConfusableKind.form),
)
