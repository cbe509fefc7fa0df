package xyz.brinotro.ouimot.app.session

import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.study.SetMaterial

/// Looks up, for each position in lookups, the word its text was written as, keyed by position.
internal fun SessionModel.writtenWords(
    lookups: List<Int>,
    texts: List<String>,
    material: SetMaterial,
): Map<Int, Word?> =
    lookups.associateWith { wordWritten(texts[it], material.members[it].word.id) }
