package xyz.brinotro.ouimot.app

import android.app.Application
import okhttp3.OkHttpClient
import xyz.brinotro.ouimot.app.crash.CrashReporter
import xyz.brinotro.ouimot.sync.OkHttpTransport

class OuimotApplication : Application() {
    // Created lazily on first use rather than when the process starts.
    val model by lazy {
        AppModel(
            this,
        )
    }

    val http: OkHttpClient by lazy { OkHttpTransport.defaultClient() }

    override fun onCreate() {
        super.onCreate()
        // Passed as a lambda, so the HTTP client is only built when the reporter first asks for
        // it.
        CrashReporter.install(this) { http }
    }
}
