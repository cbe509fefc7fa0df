package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.content.Pack

/** A shelf on the library screen: one row per category. */
data class PackShelf(val key: String, val title: String, val packs: List<Pack>) {
    val id: String get() = key
    val wordCount: Int get() = packs.sumOf { it.wordCount }

    companion object {
        /**
         * Rows in the order the packs arrive. Consecutive packs of the same category share a
         * shelf; no sorting happens here.
         */
        fun of(packs: List<Pack>): List<PackShelf> = buildList {
            for (pack in packs) {
                val last = lastOrNull()
                // Only the previous shelf is compared, so a category that reappears later starts a
                // second shelf with the same key and id.
                if (last?.key == pack.category) {
                    set(lastIndex, last.copy(packs = last.packs + pack))
                } else {
                    // The first pack of each run supplies the shelf title.
                    add(PackShelf(pack.category, pack.categoryTitle, listOf(pack)))
                }
            }
        }
    }
}
