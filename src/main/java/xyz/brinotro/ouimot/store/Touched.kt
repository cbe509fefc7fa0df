/*
 * Collects keys of touched words, notes and settings in sets, so duplicates collapse; formUnion
 * merges another instance in place.
 */
package xyz.brinotro.ouimot.store

internal class Touched {
    val words: HashSet<String> = HashSet()
    val notes: HashSet<String> = HashSet()
    val settings: HashSet<String> = HashSet()

    fun formUnion(other: Touched) {
        words.addAll(other.words)
        notes.addAll(other.notes)
        settings.addAll(other.settings)
    }
}
