package xyz.brinotro.ouimot.app.settings

import android.content.Context

import xyz.brinotro.ouimot.app.crash.CrashReporter

/** Flips the crash-reporting opt-in (see [CrashReporter.setEnabled]). */
internal suspend fun setCrashReportingEnabled(context: Context, enabled: Boolean) {
    // Unlike the other settings actions, this does not catch failures; they reach the caller.
    CrashReporter.setEnabled(context, enabled)
}
