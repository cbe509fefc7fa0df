package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.core.StudyCard
import xyz.brinotro.ouimot.study.CardMaterial

/** What the session is showing: a card, a summary, or nothing. */
sealed interface Showing {
    data class Card(val card: StudyCard, val material: CardMaterial) : Showing
    data object Summary : Showing
    /**
     * Inside Showing, an unqualified Nothing means this object, not kotlin.Nothing.
     */
    data object Nothing : Showing
}
