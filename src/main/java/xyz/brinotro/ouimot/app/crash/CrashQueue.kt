package xyz.brinotro.ouimot.app.crash

import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.max

// Crash reports kept as files in a folder: each is written as a .part file and then renamed
// to .json, so a complete report is either there or not. Reports are sent later.
class CrashQueue(
    private val folder: File,
) {

    // Never throws: a failing disk must not turn a crash handler into a bigger crash.
    fun write(report: ByteArray, now: Instant, early: Boolean = false) {
        runCatching {
            folder.mkdirs()
            // Make room for the new report: the oldest go first.
            val waiting = waiting(now)
            // Keeps at most MAX_KEPT - 1 old reports so the new one brings the total to MAX_KEPT
            // at most: 20 waiting means 1 deleted.
            for (file in waiting.take(max(0, waiting.size - (MAX_KEPT - 1)))) file.delete()
            // Name format is "<epochMillis>-[early-]<8 random chars>". The random part keeps two
            // reports from the same millisecond apart.
            val stamp = "${now.toEpochMilli()}-${if (early) "early-" else ""}${
                UUID.randomUUID().toString().take(8)
            }"
            val temp = File(folder, "$stamp.part")
            temp.writeBytes(report)
            temp.renameTo(File(folder, "$stamp.json"))
        }
    }

    fun waiting(now: Instant): List<File> {
        val files = folder.listFiles()?.toList() ?: return emptyList()
        return files
            .mapNotNull { file ->
                val stamp = madeAt(file)
                // A stamp later than now gives a negative age, which counts as fresh for both
                // kinds.
                val age = stamp?.let { Duration.ofMillis(now.toEpochMilli() - it) }
                when {
                    // A young part may still be being written: leave it alone.
                    file.name.endsWith(".part") && age != null && age < PART_LIFE -> null
                    file.name.endsWith(".json") && age != null && age <= MAX_AGE -> stamp to file
                    else -> {
                        // Deletes stale parts, reports older than MAX_AGE and any file without a
                        // numeric stamp.
                        file.delete(); null
                    }
                }
            }.sortedWith(compareBy({ it.first }, { it.second.name }))
            .let { pairs ->
                val drop = max(0, pairs.size - MAX_KEPT)
                // Oldest first, with ties broken by name; anything beyond MAX_KEPT is deleted here
                // as well.
                pairs.take(drop).forEach { it.second.delete() }; pairs.drop(drop).map { it.second }
            }
    }

    // True when the newest report was written as early.
    fun crashLoop(): Boolean = folder.listFiles()
        ?.filter { it.name.endsWith(".json") }
        ?.mapNotNull { madeAt(it)?.let { stamp -> stamp to it } }
        ?.maxByOrNull { it.first }
        ?.second?.name?.contains("-early-") == true

    // Deletes every file in the folder.
    fun clear() = folder.listFiles()?.forEach { it.delete() } ?: Unit

    // Sends up to MAX_PER_START of the oldest waiting reports.
    // A failed send or HTTP 5xx keeps the file for later; any other status removes it.
    fun send(now: Instant, enabled: () -> Boolean = { true }, post: (ByteArray) -> Int): List<Int> {
        val results = mutableListOf<Int>()
        // waiting() prunes the folder before anything is sent.
        for (file in waiting(now).take(MAX_PER_START)) {
            // Checked before every file, so switching off mid-run stops further sends.
            if (!enabled()) break
            val bytes = try {
                file.readBytes()
            } catch (_: IOException) {
                // Unreadable: drop it instead of looking at it again.
                file.delete(); continue
            }
            val status = try {
                post(bytes)
            } catch (_: IOException) {
                break   // no network right now; keep everything and try again next start
            }
            // Statuses are returned in the order the reports were sent.
            results += status
            // The server is failing, so this report and all later ones stay for the next start.
            if (status in 500..599) break
            // Any other status, 4xx included, counts as handled.
            file.delete()
        }
        return results
    }

    companion object {
        const val MAX_KEPT = 20
        const val MAX_PER_START = 5
        val MAX_AGE: Duration = Duration.ofDays(30)
        val EARLY: Duration = Duration.ofSeconds(10)
        private val PART_LIFE: Duration = Duration.ofMinutes(1)
        // File names begin with the creation time in epoch milliseconds.
        private fun madeAt(file: File): Long? = file.name.substringBefore('-').toLongOrNull()
    }
}
