package xyz.brinotro.ouimot.study

/**
 * 헷갈림 한 항목 (특정 단어 기준, [wordId] 는 상대 단어):
 * - writtenForThis: 기준 단어를 물었더니 [wordId] 를 대신 쓴 횟수
 * - thisWrittenForIt: [wordId] 를 물었더니 기준 단어를 쓴 횟수
 */
data class Confusion(val wordId: String, val writtenForThis: Int, val thisWrittenForIt: Int)
