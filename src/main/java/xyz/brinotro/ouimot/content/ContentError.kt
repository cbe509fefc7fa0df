/*
 * An exception whose message is also kept as a readable description field.
 */
package xyz.brinotro.ouimot.content

class ContentError(val description: String) : Exception(description)
