package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.content.Cloze
import xyz.brinotro.ouimot.content.GenderClue
import xyz.brinotro.ouimot.content.Illustration
import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.MemoryHook
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.ExpectedAnswer

/**
 * カードの表面に出す材料。
 */
data class CardMaterial(
    val word: Word,
    val illustration: Illustration?,
    val audio: MediaFile?,
    val cloze: Cloze? = null,
    val choices: List<Choice> = emptyList(),
    val expected: ExpectedAnswer? = null,
    val note: String? = null,
    val hook: MemoryHook? = null,
    val genderClue: GenderClue? = null,
    val distinctFrom: List<Word> = emptyList(),
    val set: SetMaterial? = null,
)
