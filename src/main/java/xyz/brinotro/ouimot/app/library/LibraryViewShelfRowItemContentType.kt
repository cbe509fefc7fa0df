/*
 * Turns a shelf index into the content type computed for that item.
 */
package xyz.brinotro.ouimot.app.library

class LibraryViewShelfRowItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
