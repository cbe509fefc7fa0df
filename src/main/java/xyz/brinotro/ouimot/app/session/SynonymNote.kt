package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.content.confusableNote
import xyz.brinotro.ouimot.core.StudyCard

/// The note on a synonym answer, read from the confusable pairs. Null when no pair records it
/// or the lookup fails.
internal fun SessionModel.synonymNote(card: StudyCard, other: Word): String? =
    try {
        services.content.confusableNote(card.wordId, other.id)
    } catch (e: Exception) {
        // Any exception, not only a missing pair, yields no note instead of failing the answer.
        null
    }
