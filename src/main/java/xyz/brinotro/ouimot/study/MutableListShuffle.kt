package xyz.brinotro.ouimot.study

import java.util.Collections

// Fisher-Yates shuffle driven by the seeded generator so the order is reproducible.
internal fun <T> MutableList<T>.shuffle(
    using: SeededGenerator
) {
    // Empty and single-element lists consume no generator draws.
    if (this.size > 1) {
        var remaining = this.size
        var i = 0

        while (remaining > 1) {
            // offset must stay below remaining so offset + i stays in range.
            val offset = using.next(remaining.toULong()).toInt()
            remaining--
            Collections.swap(this, i, offset + i)
            i++
        }
    }
}
