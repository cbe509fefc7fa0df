/*
 * Declares session-only settings; of backs them with the app's private "ouimot" shared
 * preferences.
 */
package xyz.brinotro.ouimot.app.session

import android.content.Context

/** 세션 전용 설정. */
interface SessionSettings {
    var mentalSpelling: Boolean

    companion object {
        fun of(context: Context): SessionSettings = PreferencesSessionSettings(
            context.getSharedPreferences("ouimot", Context.MODE_PRIVATE)
        )
    }
}
