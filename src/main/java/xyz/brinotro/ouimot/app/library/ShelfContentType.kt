package xyz.brinotro.ouimot.app.library

class ShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type depends on the item at p1, which must be in range.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
