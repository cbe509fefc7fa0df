/*
 * Builds version-7 UUID strings from a 48-bit Unix millisecond timestamp, version and variant
 * bits, and random fill.
 */
package xyz.brinotro.ouimot.store

import java.security.SecureRandom
import java.time.Instant

object UUIDv7 {
    fun make(at: Instant = Instant.now()): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        // Negative instants clamp to zero.
        val ms = maxOf(0L, at.toEpochMilli())
        // Big-endian: byte 0 gets the highest of six timestamp bytes.
        for (i in 0 until 6) bytes[i] = ((ms ushr ((5 - i) * 8)) and 0xff).toByte()
        // High nibble set to 7, the version.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x70).toByte()
        // Top two bits set to 10, the variant.
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        val hex = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return listOf(
            hex.substring(0, 8),
            hex.substring(8, 12),
            hex.substring(12, 16),
            hex.substring(16, 20),
            hex.substring(20),
        ).joinToString("-")
    }

    private val random = SecureRandom()
}
