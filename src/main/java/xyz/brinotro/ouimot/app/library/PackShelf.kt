package xyz.brinotro.ouimot.app.library

import xyz.brinotro.ouimot.content.Pack

/** A shelf on the library screen: one row per category. */
data class PackShelf(val key: String, val title: String, val packs: List<Pack>) {
    val id: String get() = key
    val wordCount: Int get() = packs.sumOf { it.wordCount }

    companion object {
        /**
         * Rows in the order their categories first arrive. Packs of the same category share a
         * shelf, in pack order; no sorting happens here.
         */
        fun of(packs: List<Pack>): List<PackShelf> = buildList {
            for (pack in packs) {
                // A category that reappears later joins its shelf, so shelf keys stay unique.
                val i = indexOfFirst { it.key == pack.category }
                if (i >= 0) {
                    set(i, this[i].copy(packs = this[i].packs + pack))
                } else {
                    // The first pack of each run supplies the shelf title.
                    add(PackShelf(pack.category, pack.categoryTitle, listOf(pack)))
                }
            }
        }
    }
}
