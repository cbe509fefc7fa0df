/*
 * Lists four kinds of confusion, each tied to a raw string; fromRawValue maps a string back and
 * returns null when none match.
 */
package xyz.brinotro.ouimot.content

enum class ConfusableKind(val rawValue: String) {
    synonym("synonym"),
    near("near"),
    family("family"),
    form("form");

    companion object {
        fun fromRawValue(rawValue: String): ConfusableKind? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
