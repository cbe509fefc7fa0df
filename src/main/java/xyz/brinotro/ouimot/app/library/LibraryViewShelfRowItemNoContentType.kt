package xyz.brinotro.ouimot.app.library

// Default content type: every shelf item shares the same (null) type.
object LibraryViewShelfRowItemNoContentType : (Any?) -> Nothing? {

    /**
     * The item is never read, so any element, null included, gets null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
