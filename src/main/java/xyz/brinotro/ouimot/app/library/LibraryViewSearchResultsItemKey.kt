/*
 * Turns an index into the key computed for the item there.
 */
package xyz.brinotro.ouimot.app.library

class LibraryViewSearchResultsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
