package xyz.brinotro.ouimot.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request
import xyz.brinotro.ouimot.app.BuildConfigValues
import xyz.brinotro.ouimot.app.OuimotApplication
import xyz.brinotro.ouimot.sync.OkHttpTransport

/** Asks the app's server for the newest release, downloads it and hands it to PackageInstaller. */
class Updater(private val context: Context) {

    sealed interface Check {
        /** [required]: this build is older than the release's minimum. */
        data class Available(val release: Release, val required: Boolean) : Check
        data object Current : Check
    }

    private val base = URI(System.getProperty("ouimot.server") ?: "https://app.example/")
    private val http get() = (context.applicationContext as? OuimotApplication)?.http
        ?: OkHttpTransport.defaultClient()

    /** No answer, or no newer release, counts as current. */
    suspend fun check(): Check = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(base.resolve("v1/releases/android").toString()).build()
            val release = http.newCall(request).execute().use { reply ->
                if (!reply.isSuccessful) return@runCatching Check.Current
                json.decodeFromString<Release>(reply.body.string())
            }
            val current = BuildConfigValues.versionCode(context)
            if (release.versionCode <= current) Check.Current
            else Check.Available(release, current < release.minimumVersionCode)
        }.getOrDefault(Check.Current)
    }

    /** The package in the cache, checked against the release's size and SHA-256. */
    suspend fun download(release: Release, progress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "update/${release.versionCode}.apk").apply { parentFile?.mkdirs() }
        val request = Request.Builder().url(base.resolve(release.url).toString()).build()
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        http.newCall(request).execute().use { reply ->
            if (!reply.isSuccessful) error("下载没有成功（${reply.code}），请再试一次。")
            reply.body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        read += n
                        progress((read.toFloat() / release.size.coerceAtLeast(1)).coerceAtMost(1f))
                    }
                }
            }
        }
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        if (read != release.size || !sha.equals(release.sha256, ignoreCase = true)) {
            file.delete()
            error("下载的安装包不完整，请再试一次。")
        }
        file
    }

    /** Writes the package into an install session; [InstallResult] receives its status. */
    fun install(file: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(id).use { session ->
            session.openWrite("ouimot.apk", 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            val status = PendingIntent.getBroadcast(
                context, id, Intent(context, InstallResult::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
