package xyz.brinotro.ouimot.store

import xyz.brinotro.ouimot.db.Row

/**
 * Name-lookup view over a positional [Row]. Column names are indexed once;
 * lookup is case-insensitive, and the FIRST match wins when two columns
 * share a name.
 */
class NamedRow(private val row: Row) {
    private val index: HashMap<String, Int>

    init {
        val map = HashMap<String, Int>()
        for (i in 0 until row.columnCount) {
            // Keys must be lowercased the same way as in at(); Kotlin's lowercase() ignores the
            // device locale.
            map.putIfAbsent(row.columnName(i).lowercase(), i)
        }
        index = map
    }

    /**
     * An unknown name throws even from the OrNull getters; they return null only for a NULL value
     * in a column that exists.
     */
    private fun at(name: String): Int =
        index[name.lowercase()] ?: error("no column $name in this row")

    /**
     * Checking NULL before the read makes a NULL fail with the column's name in the message.
     */
    private fun required(name: String): Int =
        at(name).also { check(!row.isNull(it)) { "$name is NULL where a value is required" } }

    fun string(name: String) = row.string(required(name))
    fun stringOrNull(name: String) = row.stringOrNull(at(name))
    fun int(name: String) = row.int(required(name))
    fun intOrNull(name: String) = row.intOrNull(at(name))
    fun long(name: String) = row.long(required(name))
    fun longOrNull(name: String) = row.longOrNull(at(name))
    fun bool(name: String) = row.bool(required(name))
    fun boolOrNull(name: String): Boolean? = at(name).let { if (row.isNull(it)) null else row.bool(it) }
}
