package xyz.brinotro.ouimot.media

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import xyz.brinotro.ouimot.content.MediaFile

/**
 * One-directory media cache with content-addressed, idempotent dedup.
 *
 * Files live at `<cache>/<kind>/<sha256>.<ext>`, so the same file from two
 * lessons is downloaded once and two cards sharing a portrait is the same
 * file on disk. Presence on disk IS the cache index.
 *
 * Safety rules:
 * - **Always SHA-256-verified.** Served bytes are never kept without proof.
 * - Downloads stream through a temporary file; a failed, interrupted or
 *   mismatching download can never leave a half-written file behind.
 * - Atomic finalization (temp → final) where the file system allows it.
 * - A non-200 answer surfaces as [MediaError]; nothing is kept.
 */
class MediaCache
@Throws(IOException::class)
constructor(
    private val base: URI,
    private val directory: File,
    private val transport: MediaTransport = OkHttpMediaTransport(),
    private val temporaryDirectory: File = File(System.getProperty("java.io.tmpdir")),
    /** Where downloads and [clear] run. */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Downloads run here, detached from any single caller.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    // Guards every read/write of `inFlight` so two coroutines racing a
    // miss of the SAME id can't both observe an absent entry, both
    // insert, and both install `invokeOnCompletion`.
    private val lock = Any()

    // Prefetch and an on-demand request for the same file must not
    // download it twice. The first miss registers its download here;
    // latecomers await the same handle.
    private val inFlight = HashMap<String, Deferred<File>>()

    init {
        // Throws IOException when the cache directory cannot be created.
        Files.createDirectories(directory.toPath())
    }

    private fun location(file: MediaFile): File =
        File(File(directory, file.kind.rawValue), "${file.sha256}.${file.ext}")

    /** The local URL for `file`, WITHOUT touching the network. */
    fun cached(file: MediaFile): File? = location(file).takeIf { it.exists() }

    /**
     * The local URL for `file`, downloading and verifying it on a miss.
     * Concurrent callers share one download.
     */
    suspend fun url(file: MediaFile): File {
        cached(file)?.let { return it }
        val deferred =
            synchronized(lock) {
                // Keyed by sha256 alone, so requests differing only in kind or ext share one
                // download and receive its location.
                inFlight[file.sha256] ?: scope.async(start = CoroutineStart.LAZY) {
                    download(file)
                }.also { task ->
                    inFlight[file.sha256] = task
                    // Registered in the SAME synchronized block as the
                    // insertion above, before the task starts.
                    task.invokeOnCompletion {
                        synchronized(lock) {
                            // The identity check removes only this task's own entry, never a newer
                            // download registered later under the same hash.
                            if (inFlight[file.sha256] === task) {
                                inFlight.remove(file.sha256)
                            }
                        }
                    }
                    // LAZY: started only after the invokeOnCompletion
                    // registration above is already in place.
                    task.start()
                }
            }
        // Every sharer gets the same result or exception; cancelling one caller's await leaves the
        // shared download running in scope.
        return deferred.await()
    }

    private suspend fun download(file: MediaFile): File {
        val final = location(file)
        val uri = file.url(base)
        val path = uri.path
        val name = path.substringAfterLast('/')

        Files.createDirectories(temporaryDirectory.toPath())
        // The staging directory may sit on another volume than the cache, which is why the atomic
        // move can fail.
        val staged = File.createTempFile("ouimot-media-", ".download", temporaryDirectory)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val status = FileOutputStream(staged).use { out ->
                DigestOutputStream(out, digest).use { sink ->
                    transport.download(uri, sink)
                }
            }
            // Checked only after the whole body was streamed; on failure, finally deletes the
            // staged bytes.
            if (status != 200) throw MediaError("the media server answered $status for $name")

            val actual = hex(digest.digest())
            if (actual != file.sha256) throw MediaError("$name arrived damaged")

            Files.createDirectories(final.parentFile.toPath())
            // Already present: lost the race, not failed — keep the winner's identical file.
            if (!final.exists()) {
                // Fast path: atomic finalize.
                try {
                    Files.move(staged.toPath(), final.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    // Non-atomic fallback (cross-volume temp dir): still safe — the file
                    // is complete and SHA-verified — just not a single-syscall rename.
                    Files.move(staged.toPath(), final.toPath())
                }
            }
            return final
        } finally {
            // After a successful move the staged file is already gone; after a lost race this
            // discards the duplicate.
            staged.delete()
        }
    }

    /**
     * Prefetch the files a lesson needs, best-effort: one failed file
     * must not stop the others. Already-cached files never touch the network.
     */
    suspend fun prefetch(files: List<MediaFile>) {
        coroutineScope {
            for (file in files) {
                // Cached files are skipped here, and url checks the cache again, so a file that
                // lands meanwhile is not fetched again.
                if (cached(file) == null) {
                    launch {
                        try {
                            url(file)
                        } catch (e: CancellationException) {
                            // Rethrown so cancelling prefetch still cancels its children; only
                            // real failures are swallowed.
                            throw e
                        } catch (e: Exception) {
                            // Best-effort: failures are ignored here.
                        }
                    }
                }
            }
        }
    }

    /** Total cache footprint on disk. */
    fun sizeOnDisk(): Long =
        directory.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }

    /** Drop everything. Files re-download on demand. */
    suspend fun clear() {
        withContext(dispatcher) {
            // listFiles returns null if the directory is missing or unreadable. Only its contents
            // go; the directory itself stays.
            val entries = directory.listFiles() ?: throw IOException("cannot read $directory")
            for (entry in entries) {
                if (!entry.deleteRecursively()) throw IOException("cannot remove $entry")
            }
        }
    }

    /** Lowercase hex of `bytes`. */
    private fun hex(bytes: ByteArray): String {
        val builder = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xff stops sign extension: byte -85 becomes 171, so 171 ushr 4 = 10
            // gives 'a' and 171 and 0xf = 11 gives 'b'.
            builder.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
            builder.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return builder.toString()
    }
}
