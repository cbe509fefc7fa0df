/*
 * Returns a word's memory hook, or null when the word_hooks table, a matching row or a known kind
 * is missing.
 */
package xyz.brinotro.ouimot.content

fun ContentStore.memoryHook(forWordId: String): MemoryHook? {
    if (!db.tableExists("word_hooks")) return null
    return db.firstRow(
        "SELECT kind, text FROM word_hooks WHERE word_id = ?",
        forWordId,
    ) { row -> MemoryHook.Kind.fromRawValue(row.string("kind"))?.let { MemoryHook(it, row.string("text")) } }
}
