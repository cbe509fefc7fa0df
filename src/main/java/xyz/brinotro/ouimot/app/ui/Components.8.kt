package xyz.brinotro.ouimot.app.ui

// Throws the given throwable as is, without wrapping it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased, so this cast cannot fail at runtime.
    @Suppress("UNCHECKED_CAST")
    val casted = thrown as? T ?: throw thrown
    throw casted
}
