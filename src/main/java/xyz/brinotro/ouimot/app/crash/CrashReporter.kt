package xyz.brinotro.ouimot.app.crash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.time.Instant
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import xyz.brinotro.ouimot.app.BuildConfigValues

/**
 * Records uncaught exceptions to a private queue and sends the waiting reports to the
 * crash-report server, as long as the user's choice allows it.
 */
object CrashReporter {

    /** Where the reports go. */
    private val SERVER get() = System.getProperty("ouimot.server")?.let { "${it}v1/crash-reports" }
        ?: "https://reports.example/v1/crash-reports"

    /** How long [install] waits for the send when a crash loop was found. */
    private const val CRASH_LOOP_WAIT_MS = 2_500L

    /** The preference that keeps the user's choice. */
    private const val SWITCH = "crash_reports"

    /** Volatile: the choice can change at runtime, through the settings. */
    @Volatile private var on: Boolean = true

    /** Set at install time, before any crash. */
    @Volatile private var origin: CrashReport.Origin? = null

    /** The queue itself, created at install time like the [origin]. */
    @Volatile internal var queue: CrashQueue? = null

    val enabled: Boolean
        get() = on

    /**
     * Installs the default handler of the exceptions, or does nothing.
     *
     * The previous handler, if any, is called after the crash has been recorded.
     *
     * A failure while setting up leaves the reporter inert.
     */
    fun install(context: Context, http: () -> OkHttpClient) {
        // Assigned inside the try. The catch returns, so past it this local is always set.
        val queue: CrashQueue
        try {
            on = context.getSharedPreferences("ouimot", Context.MODE_PRIVATE)
                .getBoolean(SWITCH, true)
            queue = CrashQueue(File(context.noBackupFilesDir, "crashes"))
            origin = CrashReport.Origin(
                BuildConfigValues.versionName(context),
                BuildConfigValues.versionCode(context),
                context.applicationInfo.flags and
                    ApplicationInfo.FLAG_DEBUGGABLE != 0,
                // The API level is read from the running device, not from the build.
                Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE ?: "",
                Build.MANUFACTURER ?: "",
                Build.MODEL ?: "",
            )
            // Published after origin is built. If anything above fails, this field stays null and
            // record does nothing.
            CrashReporter.queue = queue
        } catch (_: Exception) {
            // The reporter can fail to initialize. That cannot break the application —
            // it remains inert.
            return
        }

        // Read before it is replaced, so the chain reaches the earlier handler and never this one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // record swallows every Throwable, so the previous handler or the process exit always
        // follows.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // The recording runs first, whatever happens to [previous].
            record(thread, error)
            // The crash then goes on to the previous handler.
            previous?.uncaughtException(thread, error)
                // No previous handler: the process is closed here.
                ?: Process.killProcess(Process.myPid()).also { exitProcess(10) }
        }

        val o = origin
        // For a version code of 42 this gives "android/42".
        val client = "android/${o?.versionCode}"

        // The send runs on a daemon thread; nothing waits for it but a crash loop below.
        val worker = thread(name = "crash-reports", isDaemon = true) {
            sendWaiting(queue, client, http)
        }

        // Crash loop: give the send a moment before going on, only while reports are on.
        if (on && runCatching { queue.crashLoop() }.getOrDefault(false)) {
            // Blocks install for at most 2,500 ms. A failing crashLoop check counts as no loop.
            worker.join(CRASH_LOOP_WAIT_MS)
        }
    }

    /** Reads the inputs of [CrashReport.of] and writes the tempfile. Resilient. */
    private fun record(thread: Thread, error: Throwable) {
        try {
            // Checked at crash time, since the choice may have changed after install.
            if (!on) return
            val queue = queue ?: return
            val o = origin ?: return
            // One instant serves both the report and the queue entry, so the two agree.
            val now = Instant.now()
            // Milliseconds since this process started, e.g. 1,200 if it dies 1.2 s in.
            val elapsed = SystemClock.elapsedRealtime() -
                Process.getStartElapsedRealtime()
            queue.write(
                CrashReport.of(error, thread.name, o, now, elapsed).encoded(),
                now,
                // Whether the crash came early after the process start.
                elapsed < CrashQueue.EARLY.toMillis(),
            )
        } catch (_: Throwable) {
            // A failing record must not get in the way of the crash itself.
        }
    }

    /** Changes the choice and keeps it for the next start. */
    suspend fun setEnabled(context: Context, value: Boolean) {
        // Set before the preference is saved, so a crash or a send in progress sees the new value
        // at once.
        on = value
        context.getSharedPreferences("ouimot", Context.MODE_PRIVATE)
            .edit().putBoolean(SWITCH, value).apply()
        // Clearing touches files, hence the IO dispatcher.
        if (!value) {
            // The reports which have not yet gone out are dropped.
            withContext(Dispatchers.IO) { queue?.clear() }
        }
    }

    /** Sends the waiting reports, on the worker thread. A failure stays here. */
    private fun sendWaiting(queue: CrashQueue, client: String, http: () -> OkHttpClient) {
        try {
            if (!on) {
                // Reports are off: nothing goes out, including what has just been written.
                queue.clear()
                return
            }
            val json = "application/json".toMediaType()
            // The choice is passed as a lambda, so each read sees its current value, not the value
            // at the start.
            val sent = queue.send(Instant.now(), { on }) { body ->
                val request = Request.Builder()
                    .url(SERVER)
                    .header("x-ouimot-client", client)
                    .post(body.toRequestBody(json))
                    .build()
                // use closes the response and only the status code comes back. The client is
                // obtained from the factory here, on the worker, never during install.
                http().newCall(request).execute().use { it.code }
            }
            if (sent.isNotEmpty()) Log.i("CrashReporter", "sent ${sent.size} crash report(s): $sent")
        } catch (failure: Throwable) {
            // A crash report which has not gone out never blocks anything.
            Log.w("CrashReporter", "crash reports not sent: ${failure.javaClass.name}")
        }
    }

    /** Throws on purpose, to try out the reporter. */
    @Suppress("unused")
    fun crashOnPurpose(): Nothing = throw IllegalStateException(
        "a crash on purpose: this message must not be sent",
        IllegalArgumentException("its cause: nor this one"),
    )
}
