package xyz.brinotro.ouimot.app.feed

// Default content type for every item: none.
internal object ChannelDirectoryItemsNoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
