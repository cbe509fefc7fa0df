package xyz.brinotro.ouimot.app.crash

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * One crash: versions, the OS release, the device maker and model, the throwable chain's class names, and the
 * stack frames. No message text.
 */
@Serializable
data class CrashReport(
    val platform: String,
    val appVersion: String,
    val build: Long,
    val debug: Boolean,
    val osSdk: Int,
    val osRelease: String,
    val manufacturer: String,
    val model: String,
    /** Collection time, to the minute. */
    val at: String,
    val sinceStartSeconds: Long,
    val thread: String,
    val chain: List<Thrown>,
) {

    @Serializable
    data class Thrown(
        @SerialName("class") val className: String,
        val frames: List<String>,
    )

    /** The report as UTF-8 JSON. */
    fun encoded(): ByteArray = json.encodeToString(CrashReport.serializer(), this).toByteArray(Charsets.UTF_8)

    companion object {
        private val json = Json
        /** Upper bound on the encoded report size, in bytes. */
        const val MAX_BYTES = 24_576
        const val MAX_FRAMES = 60
        const val MAX_THROWN = 5
        const val MAX_TEXT = 200

        /**
         * Seconds are dropped, for example 2024-05-01T13:07Z.
         */
        private val minute = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")
            .withZone(ZoneOffset.UTC)

        /** Characters kept besides ASCII letters and digits. */
        private const val FILE = "_$.-"
        private const val CLASS = "_$.-"
        /**
         * Adds < and > so names like <init> survive.
         */
        private const val METHOD = "_$.<>-"

        fun of(
            error: Throwable,
            thread: String,
            origin: Origin,
            now: Instant,
            sinceStartMillis: Long,
        ): CrashReport {
            // Follow the causes, stopping at a cycle.
            val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            val throwables = ArrayList<Throwable>()
            var current: Throwable? = error
            // Identity, not equals(), decides repeats, so a cause loop ends after its first pass.
            // At most MAX_THROWN entries are kept.
            while (current != null && throwables.size < MAX_THROWN && seen.add(current)) {
                throwables += current
                current = current.cause
            }
            val chain = throwables.map { Thrown(className = javaName(it::class.java.name, CLASS), frames = emptyList()) }
            val frames = throwables.map { throwable ->
                throwable.stackTrace.take(MAX_FRAMES).map { frame(it) }.toMutableList()
            }
            val report = CrashReport(
                platform = "android",
                appVersion = origin.versionName.sanitize(32).ifEmpty { "0" },
                build = origin.versionCode,
                debug = origin.debug,
                osSdk = origin.sdk,
                osRelease = origin.release.sanitize(32),
                manufacturer = origin.manufacturer.sanitize(64),
                model = origin.model.sanitize(64),
                at = minute.format(now),
                sinceStartSeconds = (sinceStartMillis / 1000).coerceAtLeast(0),
                thread = thread.sanitize(64),
                chain = chain,
            )
            // Measured while every frame list is still empty, so fit() only adds frame costs on
            // top. Each frame is charged one separator byte, which counts one byte more per
            // non-empty list than the JSON holds, so the estimate errs on the large side.
            fit(report.encoded().size, frames)
            return report.copy(chain = chain.mapIndexed { index, thrown -> thrown.copy(frames = frames[index]) })
        }

        /**
         * One stack frame in the JVM's own shape, with sanitized names:
         *   `Name.method(Name.java:NN)` · `(Name.java)` · `(Native Method)` · `(Unknown Source)` · `(Unknown Source:NN)`
         */
        fun frame(element: StackTraceElement): String {
            val line = element.lineNumber
            val file = element.fileName?.takeIf { it.isNotEmpty() }?.let { javaName(it, FILE).take(60) }.orEmpty()
            val location = when {
                element.isNativeMethod -> "Native Method"
                file.isEmpty() -> if (line >= 0) "Unknown Source:$line" else "Unknown Source"
                line >= 0 -> "$file:$line"
                else -> file
            }
            // The total stays within MAX_TEXT. For example, "Foo.java:12" is 11 chars, which
            // leaves 200 - 11 - 2 = 187 for the name, with 2 for the parentheses.
            return "${javaName("${element.className}.${element.methodName}", METHOD).take(MAX_TEXT - location.length - 2)}($location)"
        }

        /**
         * Every character other than ASCII letters, digits and those in [also] becomes `_`; the length survives.
         */
        private fun javaName(text: String, also: String): String = text.take(MAX_TEXT)
            .map { c -> if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || also.contains(c)) c else '_' }
            .joinToString("")
            .ifEmpty { "_" }

        /** Drops control, format, surrogate and line/paragraph separator code points and cuts at [limit] chars. */
        private fun String.sanitize(limit: Int): String = buildString {
            var budget = limit
            for (cp in this@sanitize.codePoints().toArray()) {
                // getType returns an Int, while the category constants are Bytes.
                if (Character.getType(cp).toByte().let {
                        it == Character.CONTROL || it == Character.FORMAT || it == Character.SURROGATE ||
                            it == Character.LINE_SEPARATOR || it == Character.PARAGRAPH_SEPARATOR
                    }
                ) continue
                val size = Character.charCount(cp)
                // Stops at the first code point that would overrun the budget, so the result is a
                // prefix; a surrogate pair costs 2.
                if (budget - size < 0) break
                budget -= size
                appendCodePoint(cp)
            }
        }

        /** Drops frames from the tail of the longest stack until the report fits in [MAX_BYTES]. */
        private fun fit(baseEncodedSize: Int, chain: List<MutableList<String>>) {
            var size = baseEncodedSize + chain.sumOf { it.sumOf(::cost) }
            while (size > MAX_BYTES) {
                // Trims the longest list first, so short causes keep their frames. If every list
                // is already empty the loop stops, and the report may still exceed MAX_BYTES.
                val deepest = chain.maxByOrNull { it.size }?.takeIf { it.isNotEmpty() } ?: break
                size -= cost(deepest.removeAt(deepest.lastIndex))
            }
        }

        /**
         * The encoded string includes quotes and escapes; the + 1 is the comma between array
         * elements.
         */
        private fun cost(frame: String): Int =
            json.encodeToString(String.serializer(), frame).toByteArray(Charsets.UTF_8).size + 1
    }

    data class Origin(
        val versionName: String,
        val versionCode: Long,
        val debug: Boolean,
        val sdk: Int,
        val release: String,
        val manufacturer: String,
        val model: String,
    )
}
