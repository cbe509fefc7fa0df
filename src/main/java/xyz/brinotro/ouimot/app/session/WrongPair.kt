package xyz.brinotro.ouimot.app.session

/** A word with its meaning. */
data class WrongPair(val word: String, val meaning: String)
