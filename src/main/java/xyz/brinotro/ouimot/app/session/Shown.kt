package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.SpellingFault
import xyz.brinotro.ouimot.core.TypedMatch
import xyz.brinotro.ouimot.study.Choice

/** What one card shows for a stage. */
data class Shown(
    val stage: SessionModel.Stage = SessionModel.Stage.asking,
    val typed: String = "",
    /** What the typed reading matched, if anything. */
    val match: TypedMatch? = null,
    val chosen: Choice? = null,
    val accepted: Boolean = false,
    /** The reveal offers acceptance, not just examination. */
    val canAccept: Boolean = false,
    val firstLetter: String? = null,
    val remaining: Int = 0,
    val mental: Boolean = false,
    val fault: SpellingFault? = null,
    /** The word typed when it spells a different real word. */
    val typedWord: Word? = null,
    /** The past confusions behind the answer; empty when there are none. */
    val confusions: List<PastConfusion> = emptyList(),
    /** The synonym offered after a miss. */
    val synonym: String? = null,
    /** A thought word for this answer, and the note it was given. */
    val thought: String? = null,
    val thoughtNote: String? = null,
)
