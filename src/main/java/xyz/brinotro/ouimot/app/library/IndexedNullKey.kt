package xyz.brinotro.ouimot.app.library

/** Default content type of an indexed lazy item: none. */
private class IndexedNullKey(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read is discarded, but still throws for an out-of-range index.
        items[index]
        return null
    }
}
