package xyz.brinotro.ouimot.store

/** A note attached to a word. */
data class Note(val wordId: String, val kind: String, val text: String, val enabled: Boolean)
