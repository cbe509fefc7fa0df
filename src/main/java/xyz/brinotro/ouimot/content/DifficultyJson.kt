/*
 * Wire shape holding a single difficulty target as a string.
 */
package xyz.brinotro.ouimot.content

import kotlinx.serialization.Serializable

@Serializable
internal class DifficultyJson(val target: String)
