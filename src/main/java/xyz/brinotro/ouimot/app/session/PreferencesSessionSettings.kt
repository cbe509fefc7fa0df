/*
 * Stores the mental-spelling flag in SharedPreferences under the key mentalSpelling.
 */
package xyz.brinotro.ouimot.app.session

import android.content.SharedPreferences

/**
 * Session settings backed by SharedPreferences.
 */
internal class PreferencesSessionSettings(
    private val preferences: SharedPreferences,
) : SessionSettings {
    /**
     * Reads false when the key is unset; apply updates memory at once and writes to disk later.
     */
    override var mentalSpelling: Boolean
        get() = preferences.getBoolean("mentalSpelling", false)
        set(value) = preferences.edit().putBoolean("mentalSpelling", value).apply()
}
