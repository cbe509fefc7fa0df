package xyz.brinotro.ouimot.app.library

/** Keys an indexed lazy item by its index and value via [key]. */
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws IndexOutOfBoundsException before reaching the key function.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
