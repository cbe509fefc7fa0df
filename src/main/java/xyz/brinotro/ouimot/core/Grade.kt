/*
 * Two grades whose raw strings equal their names; invoke finds one by raw string, returning null
 * otherwise.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.Serializable

@Serializable
enum class Grade(val rawValue: String) {
    good("good"),
    again("again");

    companion object {
        operator fun invoke(rawValue: String): Grade? = entries.find { it.rawValue == rawValue }
    }
}
