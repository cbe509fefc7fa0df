/*
 * Key function that returns null for every item passed in.
 */
package xyz.brinotro.ouimot.app.library

object ShelfNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
