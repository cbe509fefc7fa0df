package xyz.brinotro.ouimot.app

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.brinotro.ouimot.app.crash.CrashQueue
import xyz.brinotro.ouimot.app.crash.CrashReport
import xyz.brinotro.ouimot.app.crash.CrashReporter
import xyz.brinotro.ouimot.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Test fun aQueuedReportReachesTheServerOnTheNextStart() {
        val app = ApplicationProvider.getApplicationContext<OuimotApplication>()
        val server = StandInServer()
        // Port 0 leaves the port choice to start, and the address it returns becomes the property
        // the app reads.
        System.setProperty("ouimot.server", server.start(port = 0))
        try {
            // What the handler left behind when the last run crashed.
            val folder = File(app.noBackupFilesDir, "crashes")
            val origin = CrashReport.Origin("1.0", 1, true, 35, "15", "maker", "model")
            CrashQueue(folder).write(CrashReport.of(IllegalStateException("secret"), "main", origin, Instant.now(), 60_000).encoded(), Instant.now())
            // The next start installs the reporter, which sends what waits.
            CrashReporter.install(app) { app.http }
            val until = System.currentTimeMillis() + 10_000
            val waiting = { folder.listFiles { f -> f.name.endsWith(".json") }!!.size }
            // Polls every 50 ms for at most 10 s; the assertion below then fails plainly if a file
            // is still waiting.
            while (waiting() > 0 && System.currentTimeMillis() < until) Thread.sleep(50)
            assertEquals(0, waiting())
            val report = server.crashReports.single()
            // The report must name the exception's class but not carry its message text.
            assertTrue(report, "\"platform\":\"android\"" in report && "IllegalStateException" in report && "secret" !in report)
        } finally {
            server.stop()
            System.clearProperty("ouimot.server")
        }
    }
}
