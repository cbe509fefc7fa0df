package xyz.brinotro.ouimot.content

import java.net.URI

/**
 * A media entry, and how its URL is derived from the catalog's: its bytes are at
 * `{catalog}v1/{kind}/{sha256}.{ext}`, where catalog is the base with one guaranteed trailing `/`.
 */
data class MediaFile(val kind: Kind, val sha256: String, val ext: String, val bytes: Int) {
    enum class Kind(val rawValue: String) {
        illustration("illustration"), cover("cover"), wordAudio("word-audio"), listening("listening"), feed("feed");

        companion object {
            fun fromRawValue(rawValue: String): Kind? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    fun url(base: URI): URI {
        // Adds a slash only when missing, so a base already ending in one gives no double slash
        // and a base without one keeps its last path segment.
        val catalog = base.toString().let { if (it.endsWith("/")) it else "$it/" }
        return URI("${catalog}v1/${kind.rawValue}/$sha256.$ext")
    }
}
