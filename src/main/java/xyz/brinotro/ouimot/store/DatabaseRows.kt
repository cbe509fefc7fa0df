/*
 * Runs SQL through Database, passes result rows to a caller's block wrapped in NamedRow, and
 * builds comma-separated ? placeholder lists, e.g. count 3 gives "?,?,?".
 */
package xyz.brinotro.ouimot.store

import xyz.brinotro.ouimot.db.Database
import xyz.brinotro.ouimot.db.Row

internal fun <T> Database.rows(
    sql: String,
    vararg args: Any?,
    block: (NamedRow) -> T,
): List<T> {
    // 行ラッパを 1 個だけ作って使い回す。
    var named: NamedRow? = null
    return query(sql, *args) { row: Row ->
        val n = named ?: NamedRow(row).also { named = it }
        block(n)
    }
}

/**
 * 1 行だけ引き、NamedRow に包んで map に渡す。
 */
internal fun <T> Database.firstRow(
    sql: String,
    vararg args: Any?,
    block: (NamedRow) -> T,
): T? = single(sql, *args) { block(NamedRow(it)) }

/// ? を件数ぶんカンマ区切りで並べる。
internal fun databaseQuestionMarks(count: Int): String =
    List(count) { "?" }.joinToString(",")
