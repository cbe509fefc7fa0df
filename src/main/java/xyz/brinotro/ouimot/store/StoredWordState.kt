package xyz.brinotro.ouimot.store

/** One word's state as JSON. */
data class StoredWordState(val wordId: String, val json: String)
