/*
 * Unit tests for AnswerCheck.compare, which grades a typed answer against an ExpectedAnswer, and
 * for WordBreak, which picks where a phrase may split across two lines. Each assertion pairs one
 * input with the grade or cut it must give, so the cases read as the grading and breaking rules in
 * force.
 */
package xyz.brinotro.ouimot.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnswerCheckTest {
    /**
     * A feminine noun with one accepted form, used for the article cases: the right article counts
     * as exact, the other gender's article as gender, and no article or a plural one as
     * missingArticle.
     */
    private val maison = ExpectedAnswer(listOf("maison"), NounGender.feminine)

    @Test
    fun gradesArticlesAccentsAndSynonyms() {
        // Leading, trailing and repeated spaces and letter case are ignored, and both the definite
        // and the indefinite feminine article are accepted.
        assertEquals(TypedMatch.exact, AnswerCheck.compare("  La   MAISON ", maison))
        assertEquals(TypedMatch.exact, AnswerCheck.compare("une maison", maison))
        assertEquals(TypedMatch.gender, AnswerCheck.compare("le maison", maison))
        assertEquals(TypedMatch.missingArticle, AnswerCheck.compare("maison", maison))
        assertEquals(TypedMatch.missingArticle, AnswerCheck.compare("les maison", maison))
        // Empty input grades as different, not as missingArticle.
        assertEquals(TypedMatch.different, AnswerCheck.compare("", maison))
        val eleve = ExpectedAnswer(listOf("élève"))
        // Dropping an accent has its own grade, apart from different.
        assertEquals(TypedMatch.accents, AnswerCheck.compare("eleve", eleve))
        // decomposed accents fold to the composed form
        assertEquals(TypedMatch.exact, AnswerCheck.compare("e\u0301le\u0300ve", eleve))
        // With elides set, l' stands for the article, and the full article before this
        // vowel-initial word grades as different rather than gender.
        val arbre = ExpectedAnswer(listOf("arbre"), ExpectedAnswer.Noun(NounGender.masculine, articleRequired = false, elides = true))
        assertEquals(TypedMatch.exact, AnswerCheck.compare("l’arbre", arbre))
        assertEquals(TypedMatch.different, AnswerCheck.compare("le arbre", arbre))
        // l' hides the gender, so it does not do where the article is required
        assertEquals(TypedMatch.missingArticle, AnswerCheck.compare("l'arbre", arbre.copy(noun = arbre.noun!!.copy(articleRequired = true))))
        val coeur = ExpectedAnswer(listOf("cœur"), synonyms = listOf("âme"))
        // Typing oe for the ligature is exact, while dropping an accent grades as accents.
        assertEquals(TypedMatch.exact, AnswerCheck.compare("coeur", coeur))
        assertEquals(TypedMatch.synonym, AnswerCheck.compare("âme", coeur))
        // A synonym has to match its accents: the accentless form of a synonym falls to different,
        // not accents.
        assertEquals(TypedMatch.different, AnswerCheck.compare("ame", coeur))
    }

    @Test
    fun breaksWordsAtPhrasesHyphensAndAffixes() {
        val width = { s: String -> s.length.toDouble() }
        assertEquals(WordBreak.Cut("peut-", "être"), WordBreak.cut("peut-être", width = width))
        assertEquals(listOf<WordBreak.Cut>(), WordBreak.candidates("c-à-d"))
        assertEquals(listOf(WordBreak.Cut("mais…", "oui")), WordBreak.candidates("mais… oui"))
        // the cheapest cut balances the two lines; lead space pushes it left
        assertEquals(WordBreak.Cut("à la", "maison"), WordBreak.cut("à la maison", width = width))
        assertEquals(WordBreak.Cut("à", "la maison"), WordBreak.cut("à la maison", lead = 5.0, width = width))
        // a prefix boundary is preferred over other hyphenation points; none reaching 3 letters gives null
        val points = WordBreak.Hyphenation { listOf(2, 4, 6) }
        assertEquals(listOf(WordBreak.Cut("anti-", "biotique")), WordBreak.candidates("antibiotique", points))
        assertNull(WordBreak.cut("abcde", hyphenation = points, width = width))
    }
}
