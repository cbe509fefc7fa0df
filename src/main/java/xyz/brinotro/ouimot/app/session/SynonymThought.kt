package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.content.Word

/** A thought word and the note it was given. */
data class SynonymThought(val word: Word, val note: String?)
