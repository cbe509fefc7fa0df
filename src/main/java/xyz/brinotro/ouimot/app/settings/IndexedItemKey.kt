package xyz.brinotro.ouimot.app.settings

import xyz.brinotro.ouimot.content.Word

/** Item key for the weak-word list: the given key function applied to the index and its word. */
public class IndexedItemKey(
    private val key: (Int, Word) -> Any,
    private val items: List<Word>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of producing a key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
