/*
 * Reads typed values from the row a statement is currently stepped to, using 0-based column
 * indexes. It copies nothing, so Database.query reuses one Row for every step and values must be
 * read inside the mapping lambda.
 */
package xyz.brinotro.ouimot.db

import androidx.sqlite.SQLiteStatement

/** A convenience view of the current row of a [SQLiteStatement]. */
class Row(private val st: SQLiteStatement) {

    fun isNull(column: Int): Boolean = st.isNull(column)

    fun string(column: Int): String = st.getText(column)

    /**
     * SQL NULL becomes Kotlin null here and in the other OrNull readers.
     */
    fun stringOrNull(column: Int): String? {
        if (st.isNull(column)) return null
        return st.getText(column)
    }

    fun long(column: Int): Long = st.getLong(column)

    fun longOrNull(column: Int): Long? {
        if (st.isNull(column)) return null
        return st.getLong(column)
    }

    /**
     * toInt narrows silently, so a stored 4294967301 comes back as 5.
     */
    fun int(column: Int): Int = st.getLong(column).toInt()

    fun intOrNull(column: Int): Int? {
        if (st.isNull(column)) return null
        return st.getLong(column).toInt()
    }

    fun double(column: Int): Double = st.getDouble(column)

    fun doubleOrNull(column: Int): Double? {
        if (st.isNull(column)) return null
        return st.getDouble(column)
    }

    /**
     * Any nonzero value is true, matching the 1 or 0 that Database binds for a Boolean.
     */
    fun bool(column: Int): Boolean = st.getLong(column) != 0L

    fun bytes(column: Int): ByteArray = st.getBlob(column)

    fun bytesOrNull(column: Int): ByteArray? {
        if (st.isNull(column)) return null
        return st.getBlob(column)
    }

    val columnCount: Int get() = st.getColumnCount()

    fun columnName(column: Int): String = st.getColumnName(column)
}
