/*
 * Turns a shelf index into the key computed for that item.
 */
package xyz.brinotro.ouimot.app.library

class LibraryViewShelfRowItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
