/*
 * Reads one result row by column name: a lowercased name-to-position map is built once at
 * construction, and each typed getter resolves names through it. Unknown columns, and nulls read
 * by the non-null getters, raise ContentError.
 */
package xyz.brinotro.ouimot.content

import java.util.Locale
import xyz.brinotro.ouimot.db.Row

/**
 * The pack side of the row reader: a view of one result row by column name, with names matched
 * case-insensitively; the first column of a given name wins.
 */
class NamedRow(private val row: Row) {
    private val index: HashMap<String, Int> = HashMap()

    init {
        for (i in 0 until row.columnCount) {
            // Locale.ROOT keeps lowercasing the same on every device locale; putIfAbsent leaves a
            // repeated name on its first position.
            index.putIfAbsent(row.columnName(i).lowercase(Locale.ROOT), i)
        }
    }

    private fun at(name: String): Int =
        index[name.lowercase(Locale.ROOT)] ?: throw ContentError("the content pack has no column $name here")

    fun string(name: String): String {
        // Nullness is checked first, so a null never reaches row.string and always raises
        // ContentError.
        val col = at(name)
        return if (row.isNull(col)) throw ContentError("$name is empty in the content pack") else row.string(col)
    }

    fun stringOrNull(name: String): String? = row.stringOrNull(at(name))

    fun int_(name: String): Int {
        val col = at(name)
        return if (row.isNull(col)) throw ContentError("$name is empty in the content pack") else row.int(col)
    }

    /**
     * Same as int_, including its null rule.
     */
    fun int(name: String): Int = int_(name)

    fun intOrNull(name: String): Int? = row.intOrNull(at(name))

    fun double_(name: String): Double {
        val col = at(name)
        return if (row.isNull(col)) throw ContentError("$name is empty in the content pack") else row.double(col)
    }

    fun double(name: String): Double = double_(name)

    fun bool(name: String): Boolean {
        val col = at(name)
        return if (row.isNull(col)) throw ContentError("$name is empty in the content pack") else row.bool(col)
    }
}
