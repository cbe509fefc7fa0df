/*
 * Shared helpers for the content readers: pack JSON settings, mappers that wrap Database rows in
 * NamedRow, a table check, IN-list placeholders and the words-row mapper. JvmName makes Java see
 * these in a ContentStoreKt class.
 */
@file:JvmName("ContentStoreKt")

package xyz.brinotro.ouimot.content

import kotlinx.serialization.json.Json
import xyz.brinotro.ouimot.db.Database

/** Ignores keys the app doesn't model. */
val packJson = Json {
    ignoreUnknownKeys = true
}

/** Maps every row through one reused NamedRow. */
fun <T> Database.rows(sql: String, vararg args: Any?, map: (NamedRow) -> T): List<T> {
    var named: NamedRow? = null
    // One NamedRow is built on the first row and reused after that, so a mapper should read its
    // values rather than keep the row.
    return query(sql, *args) { row -> (named ?: NamedRow(row).also { named = it }).let(map) }
}

fun <T> Database.firstRow(sql: String, vararg args: Any?, map: (NamedRow) -> T): T? =
    single(sql, *args) { row -> map(NamedRow(row)) }

/**
 * Names are compared lowercased, so tableExists("Word_Hooks") finds word_hooks, and a null count
 * reads as 0.
 */
fun Database.tableExists(name: String): Boolean =
    (long("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)", name) ?: 0L) > 0L

/** "?,?,?" with one placeholder per argument. */
fun databaseQuestionMarks(count: Int): String =
    List(count) { "?" }.joinToString(",")

fun wordFrom(row: NamedRow) = Word(
    id = row.string("id"), seq = row.int("seq"), pack = row.int("pack"), fr = row.string("fr"), displayFr = row.string("display_fr"), zh = row.string("zh"), pos = row.string("pos"),
    article = row.string("article"), gender = row.string("gender"), topic = row.string("topic"),
    exampleFr = row.string("example_fr"), exampleZh = row.string("example_zh"),
    hint = row.string("hint"), register = row.string("register"),
    isCore = row.bool("core"),
    mnemonic = row.string("mnemonic"), aliasesJSON = row.string("aliases"),
)
