/*
 * An exception whose message is its description, such as a card's word missing from the
 * vocabulary.
 */
package xyz.brinotro.ouimot.study

internal class StudyError(val description: String) : Exception(description)
