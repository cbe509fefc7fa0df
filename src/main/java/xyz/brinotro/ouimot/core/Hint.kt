/*
 * Four hint kinds; firstLetter's serial name and raw string are both "first_letter". invoke
 * matches a raw string, returning null when none fits.
 */
package xyz.brinotro.ouimot.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Hint(val rawValue: String) {
    @SerialName("first_letter") firstLetter("first_letter"),
    mnemonic("mnemonic"),
    audio("audio"),
    synonym("synonym");

    companion object {
        operator fun invoke(rawValue: String): Hint? = entries.find { it.rawValue == rawValue }
    }
}
