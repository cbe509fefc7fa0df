/*
 * Carries one channel's fields; its status comes from a raw string through the Status enum.
 */
package xyz.brinotro.ouimot.content

data class FeedChannel(
    val id: Int,
    val status: Status,
    val name: String,
    val hook: String,
    val tag: String,
    val format: String,
    val region: String,
    val style: String,
    val editorScore: Double,
    val avatar: MediaFile?,
) {
    enum class Status(val rawValue: String) {
        live("live"), coming("coming");

        companion object {
            /**
             * Exact, case-sensitive match on rawValue, so "Live" or any unknown string gives null.
             */
            fun fromRawValue(rawValue: String): Status? =
                entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}
