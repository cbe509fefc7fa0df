/*
 * Exception type whose description string is also its message.
 */
package xyz.brinotro.ouimot.study

data class ExamError(val description: String) : Exception(description)
