/*
 * One word of a set card, with its accepted answers, audio and started synonyms outside the set.
 */
package xyz.brinotro.ouimot.study

import xyz.brinotro.ouimot.content.MediaFile
import xyz.brinotro.ouimot.content.Word
import xyz.brinotro.ouimot.core.ExpectedAnswer

data class SetMember(val word: Word, val expected: ExpectedAnswer, val audio: MediaFile?, val distinctFrom: List<Word>)
