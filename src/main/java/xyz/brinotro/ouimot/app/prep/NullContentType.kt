/*
 * A content-type function that ignores its argument and always returns null.
 */
package xyz.brinotro.ouimot.app.prep

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
