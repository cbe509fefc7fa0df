package xyz.brinotro.ouimot.app.library

class ShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type depends on the item at index, which must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
