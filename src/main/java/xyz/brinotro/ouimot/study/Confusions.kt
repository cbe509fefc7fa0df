package xyz.brinotro.ouimot.study

/**
 * 헷갈림 집계: 물은 단어 → (대신 쓴 단어 → 횟수).
 *  - [add]: 물은 단어 대신 쓴 단어를 한 번 센다.
 *  - [of]: 한 단어와 양방향으로 헷갈린 단어들. 합계 내림차순, 같으면 id 순.
 */
class Confusions {
    private val written = mutableMapOf<String, MutableMap<String, Int>>()

    fun add(asked: String, wrote: String) {
        written.getOrPut(asked) { mutableMapOf() }.let { it[wrote] = (it[wrote] ?: 0) + 1 }
    }

    fun of(wordId: String): List<Confusion> {
        val result = mutableMapOf<String, Confusion>()
        for ((wrote, n) in written[wordId].orEmpty()) {
            // The reverse count comes from the other word's own map, and is 0 when never confused
            // that way.
            result[wrote] = Confusion(wrote, writtenForThis = n, thisWrittenForIt = written[wrote]?.get(wordId) ?: 0)
        }
        // The second pass adds words whose only confusion was being answered as wordId, with
        // writtenForThis left at 0.
        for ((asked, wroteMap) in written) {
            if (asked !in result) {
                val n = wroteMap[wordId]
                if (n != null) result[asked] = Confusion(asked, writtenForThis = 0, thisWrittenForIt = n)
            }
        }
        return result.values.sortedWith(compareByDescending<Confusion> { it.writtenForThis + it.thisWrittenForIt }.thenBy { it.wordId })
    }
}
