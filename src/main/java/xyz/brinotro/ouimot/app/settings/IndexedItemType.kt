package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.content.Word

/** Content type for the weak-word list; every row shares the same (null) type. */
public class IndexedItemType(
    private val items: List<Word>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items.
        items[index]

        return null
    }
}
