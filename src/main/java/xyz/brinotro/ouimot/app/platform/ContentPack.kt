package xyz.brinotro.ouimot.app.platform

import android.content.Context
import java.io.File

/**
 * Copies the bundled content database out of the assets, and again whenever
 * the app has been updated since the last copy.
 */
internal object ContentPack {

    /**
     * Lives in noBackupFilesDir so the copy is never restored onto another install, where the
     * stamp check could skip a needed recopy.
     */
    fun install(context: Context): File {
        val dir = File(context.noBackupFilesDir, "content").apply { mkdirs() }
        val file = File(dir, "content.sqlite")
        val stamp = File(dir, "installed-from")

        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0)
            .lastUpdateTime.toString()
        // lastUpdateTime changes on every install or update, so any mismatch with the stamp forces
        // a fresh copy.
        if (file.exists() && stamp.exists() && stamp.readText() == version) return file

        val staging = File(dir, "content.sqlite.new")
        context.assets.open("content.sqlite").use { input ->
            staging.outputStream().use { input.copyTo(it, 64 * 1024) }
        }
        // Copying to staging first means content.sqlite never holds a half-written copy.
        check(staging.renameTo(file)) { "the content pack could not be put in place" }
        // Written only after the rename, so a crash in between leaves a stale stamp and the next
        // start copies again.
        stamp.writeText(version)
        return file
    }
}
